package landavio.im.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import landavio.util.ASCIIString;

/**
 * A class representing the text header value format logic.  Typically
 * used parsing header fields such as ContentType.
 */
public class HeaderValue
{
  // primary token
  private ASCIIString m_primary;

  // mapping of ASCIIStrings -> ASCIIStrings representing header parameters
  private HashMap m_params;

  /**
   * Constructs a HeaderValue with an empty primary token and zero parameters.
   */
  public HeaderValue()
  {
    m_primary = null;
    m_params = new HashMap();
  }
  
  /**
   * Constructs a HeaderValue by parsing a given header value field.
   */
  public HeaderValue(ASCIIString text)
  {
    this();
    // The primary token is everything before the first ';'. The rest is read as name=value pairs.
    // Example: `id;a="1";b=2` gives primary "id", a→1 and b→2.
    int off = text.indexOf((byte)';');
    if (off == -1) {
      m_primary = new ASCIIString(text);
    }
    else {
      m_primary = text.substring(0, off);
    }
    while (off != -1) {
      int equals_off = text.indexOf((byte)'=', off);
      if (equals_off == -1) {
	break;
      }
      ASCIIString name = text.substring(off+1, equals_off);
      ASCIIString value;
      // Quoted values are stored without their quotes. A value is only treated as quoted when the
      // quote directly follows '='.
      if (equals_off+1 < text.length() && text.charAt(equals_off+1) == '"') { // quoted value
	int end_quote = text.indexOf((byte) '"', equals_off+2);
	if (end_quote == -1) {
	  // Parameters parsed before the unclosed quote are kept.
	  return;       // mismatched '"' -- return what we have
	}
	value = text.substring(equals_off+2, end_quote);
	off = text.indexOf((byte)';', end_quote);
      }
      else {
	off = text.indexOf((byte)';', equals_off);
	if (off == -1) {
	  value = text.substring(equals_off+1);
	}
	else {
	  value = text.substring(equals_off+1, off);
	}
      }
      m_params.put(name, value);
    }
  }
  
  /**
   * Formats this HeaderValue for network transmission, or output to a logger.
   */
  public ASCIIString format()
  {
    ASCIIString fmt = new ASCIIString(m_primary);
    // The parameter order follows HashMap iteration, so it is not fixed. Every value is written
    // quoted, whether or not it was quoted when parsed.
    Iterator i = m_params.entrySet().iterator();
    while (i.hasNext()) {
      fmt.append((byte)';');
      Map.Entry param = (Map.Entry) i.next();
      fmt.append((ASCIIString) param.getKey()).append((byte)'=');
      fmt.append((byte)'\"').append((ASCIIString) param.getValue()).append((byte)'\"');
    }
    return fmt;
  }

  /**
   * Returns the primary, non-parameter value.
   */
  public ASCIIString getPrimary()
  {
    return m_primary;
  }

  /**
   * Sets the primary token value.
   */
  public void setPrimary(ASCIIString val)
  {
    m_primary = val;
  }

  /**
   * Returns the value for a given parameter.
   */
  public ASCIIString getParameter(ASCIIString name)
  {
    return (ASCIIString) m_params.get(name);
  }

  /**
   * Sets the given parameter value.
   */
  public void setParameter(ASCIIString name, ASCIIString pval)
  {
    m_params.put(name, pval);
  }
}
