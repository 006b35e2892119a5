package landavio.jlang.src;

import landavio.jlang.MutableClass;

/** Encapsulates a DeclaredWithType and an override of the variable name.
  */
public class DeclaredAsPassed extends DeclaredWithType
{

  ////////////
  // FIELDS //
  ////////////

  /** The overriden value for a name
    */
  private MutableToken m_variableName;


  //////////////////
  // CONSTRUCTORS //
  //////////////////

  /** Empty contructor
    */
  public DeclaredAsPassed()
  {
    // Type and comment may stay null, but the name is always a token.
    this(null, new MutableToken(), null);
  }


  /** Default constructor
    */
  public DeclaredAsPassed(MutableClass type)
  {
    this(type, new MutableToken(), null);
  }


  /** Constructs an item of type <code>type</code> that should be named
    *   <code>varName</code>
    */
  public DeclaredAsPassed(MutableClass type, String varName)
  {
    this(type, new MutableToken(varName), null);
  }


  /** Same as above, but taking the name as a token
    */
  public DeclaredAsPassed(MutableClass type, MutableToken varName)
  {
    this(type, varName, null);
  }


  /** Constructs an item of type <code>type</code> that should be named
    *   <code>varName</code>
    */
  public DeclaredAsPassed(MutableClass type,
                          String       varName,
                          SourceComment comment)
  {
    this(type, new MutableToken(varName), comment);
  }


  /** Same as above, but taking the name as a token
    */
  public DeclaredAsPassed(MutableClass type, 
                          MutableToken variableName,
                          SourceComment comment)
  {
    super(type, comment);
    // A null name is replaced by an empty token. This keeps getVariableName from returning null
    // and lets setVariableName(String) write into the token.
    m_variableName = (variableName == null ? new MutableToken() : variableName);
  }


  /////////////
  // METHODS //
  /////////////

  /** Accessor
    */
  public void setVariableName(MutableToken variableName)
  {
    // Replaces the token object. Holders of the old token keep the old name.
    m_variableName = (variableName == null ? new MutableToken() : variableName);
  }


  /** Accessor
    */
  public void setVariableName(String variableName)
  {
    // Changes the existing token in place, so every holder of the token returned by
    // getVariableName sees the new name.
    getVariableName().setString(variableName);
  }


  /** Accessor
    */
  public MutableToken getVariableName()
  {
    return m_variableName;
  }

}
