package landavio.jlang.src;

import landavio.jlang.MutableClass;

/** Encapsulates the declaration of a component (field, method, etc) that
  *   is typed
  */
public class DeclaredWithType
{

  ////////////
  // FIELDS //
  ////////////

  /** The type of the component
    */
  private MutableClass m_type;


  /** The comment for the item
    */
  private SourceComment m_comment;


  //////////////////
  // CONSTRUCTORS //
  //////////////////

  /** Default constructor
    */
  public DeclaredWithType()
  {
    // The cast selects the SourceComment overload, since a bare null would match both the String
    // and SourceComment constructors.
    this(null, (SourceComment) null);
  }


  /** Construct the object with the given type
    */
  public DeclaredWithType(MutableClass type)
  {
    this(type, (SourceComment) null);
  }


  /** Construct the object with the given type and comment text
    */
  public DeclaredWithType(MutableClass type, String comment)
  {
    // Always wraps the text in a new SourceComment, including when the text is null.
    this(type, new SourceComment(comment));
  }


  /** Construct the object with the given type and comment
    */
  public DeclaredWithType(MutableClass type, 
                          SourceComment comment)
  {
    // Both values may stay null. No default is substituted here.
    m_type = type;
    m_comment = comment;
  }



  /////////////
  // METHODS //
  /////////////

  /** Comment accessor
    */
  public void setComment(SourceComment comment)
  {
    m_comment = comment;
  }


  /** Comment accessor
    */
  public SourceComment getComment()
  {
    return m_comment;
  }


  /** Type accessor
    */
  public void setType(MutableClass type)
  {
    m_type = type;
  }


  /** Type accessor
    */
  public MutableClass getType()
  {
    return m_type;
  }
}
