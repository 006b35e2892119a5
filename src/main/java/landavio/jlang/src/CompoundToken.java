package landavio.jlang.src;

/** A SourceToken that contains two other Tokens.
  */
public class CompoundToken extends SourceToken
{

  ////////////
  // FIELDS //
  ////////////

  /** The first token
    */
  private SourceToken m_first;


  /** The second token
    */
  private SourceToken m_second;


  //////////////////
  // CONSTRUCTORS //
  //////////////////

  /** Default constructor
    */
  public CompoundToken()
  {
    // Both halves may be null. tokenAsString renders a null half as an empty string.
    this(null, null);
  }


  /** Constructor accepting a first token
    */
  public CompoundToken(SourceToken first)
  {
    this(first, null);
  }


  /** Creates a token with both elements
    */
  public CompoundToken(SourceToken first, SourceToken second)
  {
    setFirst(first);
    setSecond(second);
  }


  /////////////
  // METHODS //
  /////////////

  /** Accessor
    */
  public void setFirst(SourceToken first)
  {
    m_first = first;
  }


  /** Accessor
    */
  public SourceToken getFirst()
  {
    return m_first;
  }


  /** Accessor
    */
  public void setSecond(SourceToken second)
  {
    m_second = second;
  }


  /** Accessor
    */
  public SourceToken getSecond()
  {
    return m_second;
  }


  /** @see SourceToken#tokenAsString
    */
  protected String tokenAsString()
  {
    // A null half contributes "", so a default instance renders as "". A token ("a", null) renders
    // "a", and ("a", "b") renders "ab" with no separator.
    return (getFirst() == null ? "" : getFirst().toString()) +
           (getSecond() == null ? "" : getSecond().toString());
  }

}
