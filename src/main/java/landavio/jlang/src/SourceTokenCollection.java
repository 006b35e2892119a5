package landavio.jlang.src;

import java.util.ArrayList;

/**
 * a collection of java tokens.  A token can be a string, type,
 * variable, or any object that has a string representation in
 * java source code.  Knowing the size of the complete token collection
 * allows you to decide whether or not to write things out on one
 * line or to break them into multiple lines.
 */
public class SourceTokenCollection implements SourceRegion
{
  private ArrayList m_list = new ArrayList();
  
  public SourceTokenCollection() {}
  public SourceTokenCollection(final String first) {
    addToken(first);
  }
  public SourceTokenCollection(final SourceToken first) {
    addToken(first);
  }
  
  public SourceTokenCollection addToken(final String str) {
    addToken(new MutableToken(str));
    return this;
  }
  public SourceTokenCollection addToken(final SourceToken token) {
    m_list.add(token);
    return this;
  }
  
  public SourceTokenCollection appendToken(final String str) {
    appendToken(new MutableToken(str));
    return this;
  }
  /**
   * Appending joins the new token to the previous tail instead of adding a separate entry.
   * writeCollection wraps only between entries, so the joined tokens stay on one line.
   */
  public SourceTokenCollection appendToken(final SourceToken token) {
    if (m_list.size() == 0) {
      addToken(token);
    } else {
      Object prevTail = m_list.get(m_list.size()-1);
      // A nested collection at the tail receives the token itself, recursively.
      if (prevTail instanceof SourceTokenCollection) {
        ((SourceTokenCollection)prevTail).appendToken(token);
      } else {
        // The tail is replaced by one CompoundToken holding the old tail and the new token.
        m_list.remove(m_list.size()-1);
        addToken(new CompoundToken((SourceToken)prevTail, token));
      }
    }
    return this;
  }
  
  public SourceTokenCollection addCollection(final SourceTokenCollection collection) {
    m_list.add(collection);
    return this;
  }
  
  /**
   * Descends into a trailing nested collection to find the last token. It returns null when this
   * collection is empty, or when the trailing nested one is.
   */
  public SourceToken getLast() {
    if (isEmpty()) {
      return null;
    }
    Object obj = m_list.get(m_list.size()-1);
    if (obj instanceof SourceTokenCollection) {
      return ((SourceTokenCollection) obj).getLast();
    }
    return (SourceToken) obj;
  }
  
  public boolean isEmpty() {
    return m_list.size() == 0;
  }

  public void writeTo(SourceWriter writer) {
    writeCollection(writer);
  }
  
  /**
   * write the collection outputting it as a single line unless adding
   * a token would overflow a the current line and there are already
   * tokens output on this line.
   */
  public void writeCollection(SourceWriter writer) {
    String str;
    for (int i = 0; i < m_list.size(); ++i) {
      Object obj = m_list.get(i);
      if (obj instanceof SourceTokenCollection) {
        ((SourceTokenCollection)obj).writeCollection(writer);
      } else {
        str = obj.toString();
        // The first entry never wraps, so an overlong lone token is still printed. The index
        // restarts at 0 in each nested collection.
        if (writer.willExceedLine(str) && i != 0) {
          // On a blank line only the indent is printed, which avoids an empty line.
          if (writer.isLineBlank()) {
            writer.printIndent();
          } else {
            writer.println();
            writer.printIndent();
          }
        }
        writer.print(str);
      }
    }
  }
}
