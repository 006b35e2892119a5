package landavio.jlang.src;

import landavio.jlang.MutableClass;

/** Represents a catch block.
  */
public class CatchBlock extends SourceCodeBlock
{

  ////////////
  // FIELDS //
  ////////////

  /** The exception class
    */
  private MutableClass m_exceptionClass;


  /** The exception variable name
    */
  private SourceToken m_exceptionVariableName;


  //////////////////
  // CONSTRUCTORS //
  //////////////////

  /** Defaults to java.lang.Exception, "ex"
    */
  public CatchBlock()
  {
    // Delegates through the String overload, so the default class name and "ex" are each wrapped
    // in a new MutableClass and MutableToken.
    this("java.lang.Exception", "ex");
  }


  /** Fully qualified exception class and exception variable name
    */
  public CatchBlock(String exceptionClass, String exceptionVariableName)
  {
    // Each call wraps the strings in new MutableClass and MutableToken objects, so two blocks
    // built this way never share them.
    this(new MutableClass(exceptionClass), new MutableToken(exceptionVariableName));
  }


  /** Exception class and exception variable name
    */
  public CatchBlock(MutableClass exceptionClass, String exceptionVariableName)
  {
    this(exceptionClass, new MutableToken(exceptionVariableName));
  }


  /** Exception class and variable name
    */
  public CatchBlock(MutableClass exceptionClass, SourceToken exceptionVariableName)
  {
    // Neither value is checked for null. getPreBlockCode dereferences both, so both must be set
    // before the header is rendered.
    m_exceptionClass = exceptionClass;
    m_exceptionVariableName = exceptionVariableName;
  }


  /////////////
  // METHODS //
  /////////////

  /** Exception class accessor
    */
  public void setExceptionClass(MutableClass exceptionClass)
  {
    m_exceptionClass = exceptionClass;
  }


  /** Exception class accessor
    */
  public MutableClass getExceptionClass()
  {
    return m_exceptionClass;
  }


  /** Exception variable name
    */
  public void setExceptionVariableName(SourceToken exceptionVariableName)
  {
    m_exceptionVariableName = exceptionVariableName;
  }


  /** Exception variable name
    */
  public SourceToken getExceptionVariableName()
  {
    return m_exceptionVariableName;
  }


  /** @see SourceCodeBlock#getPreBlockCode
    */
  public SourceTokenCollection getPreBlockCode()
  {
    // Builds the header from these tokens in order: catch, "(", the class's declaration name, a
    // space, the variable name, and ")".
    return new SourceTokenCollection("catch")
                                .appendToken("(")
                                .appendToken(getExceptionClass(). getNameForDeclaration())
                                .appendToken(" ")
                                .appendToken(getExceptionVariableName().toString())
      
                                .appendToken(")");
  }

}
