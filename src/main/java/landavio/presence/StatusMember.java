/*
 * Holds an item string and a flag saying whether it may be edited; neither can change after
 * construction.
 */
package landavio.presence;

public class StatusMember
  {
  private boolean m_editable;
  private String  m_item;

  public StatusMember(boolean editable, String item)
    {
    m_editable = editable;
    m_item = item;
    }

  public boolean isEditable()
    {
    return(m_editable);
    }

  public String getItem()
    {
    return(m_item);
    }
  }
