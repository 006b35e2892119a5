package landavio;

import landavio.util.Base64;

/**
 * String element whose value is stored Base64 encoded.
 */
public class EncodedStringElement extends StringElement {

  /**
   * Constructor for Base64 Encoded String
   * @param parent Parent Element
   * @param name Element name
   * @param comment Element comment
   */
	public EncodedStringElement(Element parent, String name, String comment)
    throws IllegalArgumentException {
		// This constructor hands the empty default to the parent class without encoding it.
		super(parent, name, comment, "");
	}
  /**
   * Constructor for Base64 Encoded String
   * @param parent Parent Element
   * @param name Element name
   * @param comment Element comment
   * @param defaultVal Default Value
   */
  public EncodedStringElement(Element parent, String name, String comment,
                              String defaultVal)
    throws IllegalArgumentException {
		// The default is encoded before it reaches StringElement, so the stored form is always
		// Base64.
		super(parent, name, comment, encode(defaultVal));
	}

  /**
   * Written out as the type attribute from the Element constructor.
   */
  public String getType() {
		return "encoded_string";
	}
  /**
   *
   * @param str the String
   * @throws IllegalArgumentException if problem in encoding
   */
  public void setString(String str) throws IllegalArgumentException {
    super.setString(encode(str));
  }

  public void setValue(String str) throws IllegalArgumentException {
    setString(str);
  }

  public String getString() {
    return decode(super.getString());
  }

  public String getValue() {
    return getString();
  }
  /**
   *
   * @param str String
   * @throws IllegalArgumentException if failure to decode
   */
  public void parseDefaultValue(String str) throws IllegalArgumentException {
    super.parseDefaultValue(decode(str));
  }

  public void parseValue(String str) throws IllegalArgumentException {
    super.parseValue(decode(str));
  }

  /**
   * Uses the platform default charset both here and in encode(), so both sides must run with the
   * same default.
   */
  protected String decode(String input) {
    return new String(Base64.decode(input));
  }
  protected static String encode(String input) {
    return Base64.encode(input.getBytes());
  }

}
