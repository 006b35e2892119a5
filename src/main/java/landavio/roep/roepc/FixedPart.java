package landavio.roep.roepc;

/**
 * For internal use by NamedVariablesTemplate.  Represents a constant in the template to be formatted.
 *
 */
class FixedPart extends TemplatePart {
  private final String m_text;
  
  FixedPart(String text) {
    m_text = text;
  }
  
  /**
   * The values are ignored; the stored text is always appended unchanged.
   */
  public void appendToDocument(StringBuffer buf, TemplateValues vars) {
    buf.append(m_text);
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("FixedPart: ");
    buf.append(m_text);
    return buf.toString();
  }
  
  public void reform(StringBuffer buf) {
    // Fixed text needs no values, so null is passed for them.
    appendToDocument(buf, null);
  }
}
