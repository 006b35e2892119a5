package landavio.jlang.src;

/** Class used to delay instantiation of a token value.  
  *   This is, in essence, an m_string member object that is also
  *   a SourceToken
  */
public class MutableToken extends SourceToken
{

  ////////////
  // FIELDS //
  ////////////

  /** The internally mutable m_string value of this object
    */
  private String m_string;


  //////////////////
  // CONSTRUCTORS //
  //////////////////

  /** Default constructor
    */
  public MutableToken() {}
  
  
  /** Constructor with the initial value of m_string.
    */
  public MutableToken(String token)
  {
    // The default constructor leaves the value null.
    m_string = token;
  }
  
  
  /////////////
  // METHODS //
  /////////////

  /** Accessor for the source value of this token
    */
  public void setString(String string)
  {
    // Rendering reads the value late, so a change here shows up wherever this token is already
    // placed.
    m_string = string;
  }
  
  
  /** Accessor for the source value of this token
    */
  public String getString()
  {
    return m_string;
  }
  
  
  /** @see SourceToken#tokenAsString
    */
  protected String tokenAsString()
  {
    // Returns the raw value. A token made with the default constructor yields null.
    return getString();
  }
}
