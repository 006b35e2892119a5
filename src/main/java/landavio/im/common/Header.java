package landavio.im.common;

import landavio.util.ASCIIString;

/**
 * A package-internal class, representing a single header.
 */
class Header
{
  private ASCIIString m_key;    // name of the header (without the colon)
  private HeaderValue m_value;

  /**
   * Constructs a Header for the given key and value.
   */
  public Header(ASCIIString key, HeaderValue value)
  {
    m_key = key;
    m_value = value;
  }

  /**
   * Constructs a Header for the given key and value.
   */
  public Header(ASCIIString key, ASCIIString value)
  {
    m_key = key;
    m_value = new HeaderValue();
    m_value.setPrimary(value);
  }

  /**
   * Constructs a Header from a complete header.
   */
  public Header(ASCIIString text)
  {
    // The key is the text before the first colon. Spaces after the colon are skipped. Example:
    // "Content-Id: abc" gives key "Content-Id" and value "abc". Text without a colon becomes the
    // key, and the value stays null.
    int off = text.indexOf((byte) ':');
    if (off != -1) {
      m_key = text.substring(0, off);
      do {
	off++;
      }
      while (off < text.length() && text.charAt(off) == 32); // space delimiter
      // sets the header value
      m_value = new HeaderValue(text.substring(off));
    }
    else {
      m_key = text;
    }
  }

  /**
   * @return the formatted version of this header and its key.
   */
  public ASCIIString format()
  {
    // Always written as "key: value", with one space after the colon.
    ASCIIString h = new ASCIIString(m_key);
    h.append((byte)':').append((byte)' ');
    return h.append(m_value.format());
  }

  /**
   * @return the name of this header, without the trailing ':' (colon).
   */
  public ASCIIString getKey()
  {
    return m_key;
  }

  /**
   * Sets the header key.
   */
  public void setKey(ASCIIString key)
  {
    m_key = key;
  }

  /**
   * @return the value of this header, which can be modified.
   */
  public HeaderValue getValue()
  {
    return m_value;
  }

  /**
   * Sets this header's value
   */
  public void setValue(HeaderValue value)
  {
    m_value = value;
  }

}
