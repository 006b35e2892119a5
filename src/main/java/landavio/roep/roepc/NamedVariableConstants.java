/*
 * Brace and backslash markers for NamedVariablesTemplate's parser, given as chars, one-character
 * strings, and bytes to compare with the byte-based tokenizer.
 */
package landavio.roep.roepc;

/**
 * Useful constants for dealing with NamedVariablesTemplates.
 */
interface NamedVariableConstants {
  static final String OPEN_BRACE_STRING= "{";
  static final String ESCAPE_STRING= "\\";
  static final char OPEN_BRACE = '{';
  static final char CLOSE_BRACE = '}';
  static final byte OPEN_BRACE_BYTE = '{';
  static final byte CLOSE_BRACE_BYTE= '}';
  static final byte ESCAPE_BYTE = '\\';
}
