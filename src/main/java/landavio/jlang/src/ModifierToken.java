package landavio.jlang.src;

import java.lang.reflect.Modifier;

/** Represents a set of modifiers
  * @see java.lang.reflect.Modifier
  */
public class ModifierToken extends SourceToken
{

  ////////////
  // FIELDS //
  ////////////

  /** The declaration modifiers
    * @see java.lang.reflect.Modifier
    */
  private int m_modifiers;


  /////////////// 
  // CONTRUCTORS // 
  ///////////////

  /** Defaults to public
    */ 
  public ModifierToken()
  {
    // Modifier.PUBLIC alone renders as "public".
    this(Modifier.PUBLIC);
  }


  /** Created with the given modifiers
    */
  public ModifierToken(int modifiers)
  {
    m_modifiers = modifiers;
  }


  /////////////
  // METHODS //
  /////////////

  /** Accessor
    */
  public void setModifiers(int modifiers)
  {
    m_modifiers = modifiers;
  }


  /** Accessor
    */
  public int getModifiers()
  {
    return m_modifiers;
  }


  /** @see SourceToken#tokenAsString
    */ 
  protected String tokenAsString()
  {
    // Set flags are emitted in canonical order separated by spaces. For example,
    // PUBLIC|STATIC|FINAL gives "public static final", and 0 gives "".
    return Modifier.toString(m_modifiers);
  }

}
