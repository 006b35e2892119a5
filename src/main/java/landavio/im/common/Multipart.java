package landavio.im.common;

import java.util.LinkedList;

/**
 * A container of message parts, itself attached to a parent part.
 */
public class Multipart
{
  private Part      m_parent;
  private String    m_ctype;
  private LinkedList m_parts;

  /**
   * Constructs an empty multipart.
   */
  public Multipart()
  {
    // The content type becomes "multipart/mixed".
    this("mixed");
    m_parts = new LinkedList();
  }

  /**
   * Constructs an empty multipart, with the given subtype.
   */
  public Multipart(String subtype)
  {
    // Example: subtype "related" gives "multipart/related".
    m_ctype = (new StringBuffer("multipart/")).append(subtype).toString();
    m_parts = new LinkedList();
  }

  public Part getParent()
  {
    return m_parent;
  }
  
  // for internal use
  void setParent(Part p)
  {
    // addPart() does not call this, so a part's parent link is never set by adding it here.
    m_parent = p;
  }

  public String getContentType()
  {
    return m_ctype;
  }

  public int getCount()
  {
    return m_parts.size();
  }

  public Part getPart(int index)
  {
    // Parts keep insertion order. An index outside 0..getCount()-1 throws.
    return (Part)m_parts.get(index);
  }

  public void addPart(Part part)
  {
    m_parts.addLast(part);
  }
}
