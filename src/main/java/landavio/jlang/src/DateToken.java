package landavio.jlang.src;

/** Generates a date stamp token.
  */
public class DateToken extends SourceToken
{

  ////////////
  // FIELDS //
  ////////////

  /** Date formats
    */ 
  public static final int YEAR = 0;
  /**
   * These values select the pattern in tokenAsString. Any other int falls through to the
   * date-and-time pattern.
   */
  public static final int DATE = 1;
  public static final int DATE_AND_TIME = 2;


  /** Type to return
    */
  private int m_format;


  //////////////////
  // CONSTRUCTORS //
  //////////////////

  /** Defaults to DATE
    */
  public DateToken()
  {
    this(DATE);
  }


  /** Created to return the given format
    */
  public DateToken(int format)
  {
    m_format = format;
  }


  /////////////
  // METHODS //
  /////////////

  /** Sets the format
    */
  public void setFormat(int format)
  {
    m_format = format;
  }


  /** Gets the format
    */
  public int getFormat()
  {
    return m_format;
  }


  /** @see SourceToken#tokenAsString
    */
  protected String tokenAsString()
  {
    // Each call reads the current clock, so the text can differ every time the token is rendered.
    // Formatting uses the default locale and time zone, and kk is the hour in the range 1-24.
    switch (m_format)
    {
      case YEAR :
        return new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
	
      case DATE :
        return new java.text.SimpleDateFormat("MMM dd, yyyy").format(new java.util.Date());
	
      default :
        return new java.text.SimpleDateFormat("MMM dd, yyyy kk:mm:ss").format(new java.util.Date());
    }
  }

}
