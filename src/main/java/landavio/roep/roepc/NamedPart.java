package landavio.roep.roepc;

/**
 * For internal use by NamedVariablesTemplate.  Represents a value in the template
 * to be formatted.
 *
 */
class NamedPart extends VariablePart {
  private final String m_varName;
  
  /**
   * The name is stored as given; the template parser trims it before passing it in.
   */
  NamedPart(boolean printUnassigned, String varName) {
    super(printUnassigned);
    m_varName= varName;
  }
  
  String getVariableName() {
    return m_varName;
  }
  
  /**
   * Returns false, with the buffer untouched, when the name has no value.
   */
  boolean appendImpl(StringBuffer buf, TemplateValues vars) {
    String tmp= vars.getNamedValue(m_varName);
    if (tmp == null)
      return false;
    buf.append(tmp);
    return true;
  }

  public String toString() {
    StringBuffer buf= new StringBuffer();
    buf.append("NamedPart: ").append(m_varName);
    return buf.toString();
  }
}
