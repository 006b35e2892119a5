package landavio.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class performs manipulation and parsing of date/time strings
 * of the type:
 * <pre>
 * 2003-09-26T07:58:29-05:00
 * </pre>
 * The getString methods generate this output; the parse
 *   method parses this format.
 */
public class UTC 
{
	/**
	 * generate a date/time string for a given Calendar, in the UTC format
	 */
	public static String getString( Calendar cal )
	{
		if ( cal == null ) {
			return "UNKNOWN";
		}
		// ZONE_OFFSET is in milliseconds; dividing by 3600000 keeps whole hours, e.g. -18000000
		// gives -5.
		int tzOffset = (cal.get(Calendar.ZONE_OFFSET)) / 3600000;

		SimpleDateFormat formatter =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String s = formatter.format( cal.getTime() );
		String sTZ;
		// A zero offset takes the else branch and is written as -00:00.
		if ( tzOffset > 0 ) {
			sTZ = "+";
		}
		else {
			sTZ = "-";
			tzOffset *= -1;
		}

		// Pads single-digit hours, so -5 becomes -05:00.
		if ( tzOffset < 10 ) {
			sTZ += "0";
		}
		s += (sTZ + Integer.toString(tzOffset) + ":00");
		
		return s;
	}

	/**
	 * generate a date/time string for the current date/time, in the UTC format
	 */
	public static String getString()
	{
		// use the host's time, change this to match other processors?
		Calendar cal = Calendar.getInstance();

		return getString( cal );
	}

	/**
	 * parse a string of the UTC format as a Calendar object
	 */
	public static Calendar parse( String s )
	{
		// After a '+' the index moves past the sign, so parseInt reads a positive hour; after a
		// '-' the sign stays in the offset text and makes it negative.
		int i = s.lastIndexOf('+');
		if ( i == -1 ) {
			i = s.lastIndexOf('-');
		}
		else {
			i += 1;
		}

		String sTZ = s.substring(i);
		s = s.substring(0,i);

		// Without a colon there is no hh:00 offset, and the result is null.
		i = sTZ.indexOf( ':' );

		if ( i == -1 ) {
			return null;
		}

		// Only the hour is read: "-05:00" gives -5, then -18000000 ms.
		int tzOffset = Integer.parseInt(sTZ.substring(0,i));
		tzOffset *= 3600000;

		SimpleDateFormat formatter =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		ParsePosition pos = new ParsePosition(0);

		// Parsing stops at the first character that does not match the pattern, so a trailing '+'
		// left in s is ignored.
		Date date = formatter.parse(s,pos);

		if ( date != null ) {
			Calendar cal = Calendar.getInstance();
			cal.setTime( date );

			int currentOffset = cal.get(Calendar.ZONE_OFFSET);

			// The text was read as local time; adding local minus given offset gives the instant
			// it names, e.g. local +1h and text -5h add 6 hours.
			if ( currentOffset != tzOffset ) {
				// translate time to a 0 offset

				long time = date.getTime();

				time += (currentOffset - tzOffset);

				date.setTime( time );

				cal.setTime(date);
			}

			return cal;
		}

		// Date text that does not match the pattern gives null.
		return null;
	}
}
