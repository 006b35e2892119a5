package landavio;

import java.util.Locale;

/**
 * The Localizer interface allows an object to return language dependent messages.  These
 * messages are tied to a particular locale.  No connection is made here between those
 * message locales and available MessageProviders.
 */
public interface Localizer {
  
  /**
   * The String representing an unavailable message if one is not available for
   * the specified locale
   */
  public final String UNAVAILABLE = "Message Unavailable";
  /**
   * The LString representing an unavailable message if one is not available for
   * the specified locale
   */
  public final LString UNAVAILABLE_LSTR =
    new LString(UNAVAILABLE, Locale.US);

  /**
   * Returns the Locale of the language of the messages that are returned by this Localizer
   * @return a Locale
   */
  public Locale getLocale();

  /**
   * Returns the message text for a message id
   */
  public LString getMsg(IString msg);

  /**
   * Returns the message text for a message id
   * @returns true if the localizer has the message.  This call can
   * be used to determine if the localizer has a message
   */
  public boolean isMsgAvailable(IString msg);

  /**
   * Localizes an IString with replaceable parameter(s).  The object array contains a
   * list of objects to insert into the selected format.  The objects is an array of
   * any number of arguments that need to be replaced within a format string.
   * 	
   * @param formatMessage The format message to process by selected format. 
   * @param arguments object an array of objects can be inserted into the formatted message.
   * @return the localized message text for a message id
   */
  public LString getMsg(IString formatMessage, Object[] arguments );
}
