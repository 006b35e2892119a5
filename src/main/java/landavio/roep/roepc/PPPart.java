package landavio.roep.roepc;

/**
 * For internal use by NamedVariablesTemplate.  Represents a positional parameter
 * in the template to be formatted.
 *
 */
class PPPart extends VariablePart {
  private final int m_pos;
  private final String m_varNameAsString;
  
  /**
   * The position is kept as parsed and may be zero or negative. Its decimal form serves as the
   * variable name.
   */
  PPPart(boolean printUnassigned, int pos) {
    super(printUnassigned);
    m_pos= pos;
    m_varNameAsString= Integer.toString(pos);
  }
  
  String getVariableName() {
    return m_varNameAsString;
  }
  
  /**
   * Returns false, with the buffer untouched, when the position has no value.
   */
  boolean appendImpl(StringBuffer buf, TemplateValues vars) {
    String tmp= vars.getPValue(m_pos);
    if (tmp == null)
      return false;
    buf.append(tmp);
    return true;
  }
  
  public String toString() {
    StringBuffer buf= new StringBuffer();
    buf.append("PPPart: ").append(m_pos);
    return buf.toString();
  }
}
