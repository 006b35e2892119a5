package landavio.roep.roepc;

import java.util.ArrayList;

import landavio.io.BuffTokenizer;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;

/**
 * Templated filling framework.
 *
 * This class will parse a template containing strings of the format: {name} or
 * {1} for positional parameters, and then fill the class given
 * a TemplateValues instance.
 *
 */

public class NamedVariablesTemplate implements NamedVariableConstants, XMLSerializableWriter, NVTSerializationConstants {
  static final private byte[] DELIMS= new byte[]{OPEN_BRACE_BYTE, CLOSE_BRACE_BYTE, ESCAPE_BYTE};
  private final TemplatePart[] m_templateParts;
  private final int m_sizeGuess;
  private final int m_numParts;
  private final boolean m_printUnassigned;
  
  /**
   * Parses once into parts that format reuses. "\{" becomes a literal "{", and any other backslash
   * is kept. "{}" produces nothing. "{3}" becomes positional and "{name}" becomes named. A brace
   * that is never closed is kept as text.
   */
  public NamedVariablesTemplate(String template, boolean printUnassigned) {
    m_printUnassigned= printUnassigned;
    // Template length serves as the initial capacity of the format buffer.
    m_sizeGuess= template.length();
    ArrayList m_tempList= new ArrayList();
    BuffTokenizer tokenizer= new BuffTokenizer();
    tokenizer.setReturnDelims(true);
    tokenizer.setDelims(DELIMS);
    // getBytes uses the platform default charset.
    byte[] bytes= template.getBytes();
    tokenizer.setBuffer(bytes, 0, bytes.length);
    
    // Token type 0 is plain text, 1 is a delimiter.
    while (tokenizer.increment()) {
      if (tokenizer.nextTokenType() == 0) {
        m_tempList.add(new FixedPart(tokenizer.getToken()));
        continue;
      }
      // Only an escaped open brace collapses. "\n" stays as both characters, and a trailing
      // backslash is kept.
      if (tokenizer.getDelim() == ESCAPE_BYTE) {
        if (tokenizer.increment()) {
          if (( tokenizer.nextTokenType() == 1) && 
              (tokenizer.getDelim() == OPEN_BRACE_BYTE)) {
            m_tempList.add(new FixedPart(OPEN_BRACE_STRING));
            continue;
          }
          // Something like \n
          m_tempList.add(new FixedPart(ESCAPE_STRING + tokenizer.getToken()));
          continue;
        }
        m_tempList.add(new FixedPart(ESCAPE_STRING));
        continue;
      }

      if (tokenizer.getDelim() == OPEN_BRACE_BYTE) {
        if (!tokenizer.increment()) {
          m_tempList.add(new FixedPart(OPEN_BRACE_STRING));
          continue;
        }
        if (( tokenizer.nextTokenType() == 1) &&
            (tokenizer.getDelim() == CLOSE_BRACE_BYTE)) {
          // An empty "{}" is dropped entirely.
          continue;
        }
        String tmp= tokenizer.getToken();
        // At end of input, "{abc" stays as the text "{abc".
        if (!tokenizer.increment()) {
          m_tempList.add(new FixedPart(OPEN_BRACE_STRING));
          m_tempList.add(new FixedPart(tmp));
          continue;
        }
        if (( tokenizer.nextTokenType() == 1) &&
             (tokenizer.getDelim() == CLOSE_BRACE_BYTE)) {
          try {
            // parseInt rejects surrounding spaces, so "{ 2}" becomes a named part "2" rather than
            // position 2. "{-1}" is accepted as position -1.
            m_tempList.add(new PPPart(printUnassigned, Integer.parseInt(tmp)));            
          } catch (Exception x) {
            m_tempList.add(new NamedPart(printUnassigned, tmp.trim()));
          }
          continue;
        }
        // We consumed one token ahead and the one after isn't ok.
        m_tempList.add(new FixedPart(OPEN_BRACE_STRING));
        m_tempList.add(new FixedPart(tmp));
        m_tempList.add(new FixedPart(tokenizer.getToken()));
        continue;
      }
      // A lone closing brace is kept as text.
      m_tempList.add(new FixedPart(tokenizer.getToken()));
    }
    m_templateParts= (TemplatePart[]) m_tempList.toArray(new TemplatePart[m_tempList.size()]);
    m_numParts= m_templateParts.length;
  }
  
  /**
   * This will return you an internal representation of the template
   * as a string.  This can be useful for persisting the template. 
   */
  public String reformTemplate() {
    // Rebuilds template text from the parts, for persisting.
    StringBuffer ret= new StringBuffer();
    synchronized(ret) {
      for (int i= 0; i < m_numParts; i++) {
        m_templateParts[i].reform(ret);
      }
    }
    return ret.toString();
  }
  
  /**
   * This method is used to format a named variables template.
   *
   * @param values - A structure that provides the values used to format the template.
   * @return Returns a string that is the result of formatting the template.
   */
  public String format(TemplateValues values) {
    // Presized to the template length to limit regrowth.
    StringBuffer ret= new StringBuffer(m_sizeGuess);
    formatInto(ret, values);
    return ret.toString();
  }
  
  public void formatInto(StringBuffer buf, TemplateValues values) {
    // Locks the buffer so concurrent calls on the same buffer cannot interleave parts.
    synchronized (buf) {
      for (int i= 0; i < m_numParts; i++) {
        m_templateParts[i].appendToDocument(buf, values);
      }
    }
  }

  public void toXML(XMLElement container) {
    // Stored as reformed text and parsed again when read.
    XMLSerialization.writeString(container, TEMPLATE_DM, reformTemplate());
    XMLSerialization.writeBoolean(container, PA_DM, m_printUnassigned);
  }

  private static final NVTSerializationReader s_reader= new NVTSerializationReader();
  public static final XMLSerializableReader getReader() {
    return s_reader; 
  }
}
