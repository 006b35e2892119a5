package landavio.io;

import java.nio.ByteBuffer;

/**
* This class is for helping out when text processing is needed
* on a java.nio.ByteBuffer.
*/
public final class ByteBufferASCIIHelper implements ASCII {
	/**
	 * Stops with position on the first non-space, non-tab byte, or at the limit if every byte
	 * matched.
	 */
	public static final void trimLeadingLWS(ByteBuffer buf)
	{
		while(buf.hasRemaining())
		{
			if(ASCIIHelper.isLWS(buf.get())) continue;
			else
			{
				/*backup so the position is at byte b*/
				buf.position(buf.position() - 1);
				return;
			}
		}
	}
	
	
	public static final void trimLeadingNewLine(ByteBuffer buf)
	{
		while(buf.hasRemaining())
		{
			byte b = buf.get();
			
			if(b == CR || b == LF) continue;
			else
			{
				/*backup so the position is at byte b*/
				buf.position(buf.position() - 1);
				return;
			}
		}
	}
	
	public static final void trimLeadingNewLineAndLWS(ByteBuffer buf)
	{
		while(buf.hasRemaining())
		{
			byte b = buf.get();
			
			if(b == CR || b == LF || ASCIIHelper.isLWS(b)) continue;
			else
			{
				/*backup so the position is at byte b*/
				buf.position(buf.position() - 1);
				return;
			}
		}
	}
	
	/**
	 * On true, position sits just past the last byte of the pattern. On false, the whole remainder
	 * has been consumed and position is at the limit.
	 */
	public static final boolean advancePast(ByteBuffer buf, byte[] pattern)
	{
		int patternLen = pattern.length;
		int searchPos = 0;
		
		while(buf.hasRemaining())
		{
			byte b = buf.get();
						
			if(b == pattern[searchPos++])
			{
				if(searchPos == patternLen)
					return true;
			}
			else
			{
				/*restart the search one byte after where this attempt began*/
				buf.position(buf.position() - searchPos + 1);
				searchPos = 0;
			}
		}
		
		return false;
	}
	
	public static final boolean advanceTo(ByteBuffer buf, byte[] pattern)
	{	
		if(advancePast(buf, pattern))
		{
			// Steps back to the first byte of the match. On false, position is left at the limit.
			buf.position(buf.position() - pattern.length);
			return true;
		}
		else
			return false;
	}
}
