/*
 * String pieces the source generators join to write Java text, added to the keywords inherited
 * from JavaKeywords.
 */
package landavio.roep.roepc;

import landavio.jlang.JavaKeywords;

/**
 * Keywords and operators, as well as syntax elements used by the source generators.
 * @see landavio.jlang.JavaKeywords
 */
public interface JavaTokens extends JavaKeywords {
  public static final String SPACE= " ";
  public static final String SEMI= ";";
  public static final String EQUALS= "=";
  public static final String QUOTE= "\"";
  public static final String DOT= ".";
  public static final String COMMA= ",";
  public static final String QM= "?";
  public static final String COLON= ":";
  /**
   * JDOC_CONT's leading space lines each continuation asterisk up under the second character of
   * JDOC_OPEN, as Javadoc layout expects, and JDOC_CLOSE carries its own trailing space.
   */
  public static final String JDOC_OPEN= "/**";
  public static final String JDOC_CONT= " * ";
  public static final String JDOC_CLOSE= " */ ";
  public static final String SLC= "//";
  public static final String OP= "(";
  public static final String CP= ")";
  public static final String OB= "{";
  public static final String CB= "}";
}
