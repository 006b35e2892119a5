package landavio.ssim.config;

import java.util.ArrayList;
import java.util.Vector;

/**
 * ConfigDb represents an object that stores its state in an XML
 * database file.
 */
public class ConfigDb implements ConfigElement
{
  public static class ConfigException extends RuntimeException
  {
    public ConfigException(String msg)
    {
      super(msg);
    }
  }

  public static class UnexpectedElement extends ConfigException
  {
    public UnexpectedElement(String s, String expected)
    {
      super("Unexpected element \""+s+"\", expected element \""+expected+"\"");
    }
  }

  protected boolean m_bTrim;
  protected String m_name;
  protected Vector m_vAttribs;
  protected Vector m_vElements;
  protected String m_value;

  public ConfigDb(String name)
  {
    setName(name);
    m_vAttribs = new Vector();
    m_vElements = new Vector();
    m_bTrim = true;
  }

  public void trimValues(boolean bTrim)
  {
    m_bTrim = bTrim;
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public int attributeCount()
  {
    return m_vAttribs.size();
  }

  public ConfigElement.Attribute[] getAttributes()
  {
    return (ConfigElement.Attribute[])m_vAttribs.toArray(new ConfigElement.Attribute[m_vAttribs.size()]);
  }

  public void setAttributes(ConfigElement.Attribute[] attrs)
  {
    m_vAttribs.clear();
    for (int i=0;i<attrs.length;i++)
      m_vAttribs.addElement(attrs[i]);
  }
  
  public void setAttribute(String name, String value)
  {
    for (int i=0;i<m_vAttribs.size();i++) {
      // Names match ignoring case. The first match is updated in place; otherwise a new attribute
      // is appended.
      if (((ConfigElement.Attribute)m_vAttribs.get(i)).name.equalsIgnoreCase(name)) {
        ((ConfigElement.Attribute)m_vAttribs.get(i)).value = value;
        return;
      }
    }
    ConfigElement.Attribute attr = new ConfigElement.Attribute();
    attr.name = name;
    attr.value = value;
    addAttribute(attr);
  }

  public void addAttribute(ConfigElement.Attribute attr)
  {
    // There is no duplicate check, and getAttribute returns only the first attribute with a given
    // name.
    m_vAttribs.addElement(attr);
  }

  public String getAttribute(String name)
  {
    for (int i=0;i<m_vAttribs.size();i++)
      if (((ConfigElement.Attribute)m_vAttribs.elementAt(i)).name.compareToIgnoreCase(name) == 0)
        return ((ConfigElement.Attribute)m_vAttribs.elementAt(i)).value;
    return null;
  }

  public int getValueCount()
  {
    return m_vElements.size();
  }

  public ConfigElement[] getElements()
  {
    return (ConfigElement[])m_vElements.toArray(new ConfigElement[m_vElements.size()]);
  }

  /**
   * Search this hierarchy for an element at <code>path</code>.
   * If found, returns its value, null if not found.
   */
  public String searchValue(String path)
  {
    ConfigElement e = searchElement(path);
    if (e != null)
      return e.getValue();
    return null;
  }

  /**
   * Search this hierarchy for an element at <code>path</code>.
   * If found, returns it, null if not found.
   */
  public ConfigElement searchElement(String path)
  {
    // parse out the path
    String[] paths = path.split("/");
    ConfigElement e = this; 
    int start = 0;
    // blah, a little hack, to check for if the first element is '/xxx' where
    // xxx is $getName(), in which case we'll skip that...
    if (paths.length > 1 && paths[0].length() < 1 && paths[1].length() > 0 && paths[1].compareToIgnoreCase(m_name) == 0) {
      start = 2;
    }
    // Each segment picks the first child whose name matches ignoring case, and one miss ends the
    // walk with null. Unlike getElement, empty segments are not skipped here.
    for (int x=start; e!=null && x < paths.length; x++) {
      ConfigElement[] children = e.getElements();
      e = null;
      for (int y=0; y<children.length; y++) {
        if (children[y].getName().compareToIgnoreCase(paths[x]) == 0) {
          e = children[y];
          break;
        }
      }
    }
    return e;
  }

  public ConfigElement searchElement(String basePath, String valuePath, String searchvalue)
  {
    // getElement creates any missing part of basePath, so even a search that finds nothing leaves
    // those empty elements in the tree.
    ConfigElement e = getElement(basePath);
    ConfigElement[] children = e.getElements();
    
    for (int x=0; children!=null && x<children.length; x++) {
      String value = children[x].searchValue(valuePath);
      if (value != null && value.equalsIgnoreCase(searchvalue)) {
        return children[x];
      }
    }
    return null;
  }
  
  public void setElements(ConfigElement[] values)
  {
    m_vElements.clear();
    for (int i=0; i<values.length; i++)
      m_vElements.addElement(values[i]);
  }

  public void addElement(ConfigElement e)
  {
    m_vElements.add(e);
  }

  /**
   * Looks up the element by name in the current Db
   * If found, replaces its values.
   * Else adds on this Db.
   */
  public void findAndReplaceOrAdd(ConfigElement replacement)
  {
    // The name is used as a path. replaceValue then swaps the found element only if it is a direct
    // child of this element, matched by identity.
    ConfigElement e = searchElement(replacement.getName());
    if (e != null) {
      replaceValue(e, replacement);
    } else {
      addElement(replacement);
    }
  }

  public void findAndReplaceOrAdd(String searchPath, String childPath, String childValue, ConfigElement replacement)
  {
    ConfigElement e = getElement(searchPath);
    ConfigElement[] children = e.getElements();
    
    for (int x=0; children!=null && x<children.length; x++) {
      String value = children[x].searchValue(childPath);
      if (value != null && value.equalsIgnoreCase(childValue)) {
        // For ConfigDb, getElements returns a new array, so the swap only takes effect once it is
        // written back through setElements. Only the first match is replaced.
        children[x] = replacement;
        e.setElements(children);
        return;
      }
    }
    // didn't find it, add it to the end
    e.addElement(replacement);
  }
  
  /**
   * Find the specified element, and replace
   * its value with the new values.
   */
  public void replaceValue(ConfigElement original, ConfigElement replacement)
  {
    for (int i=0; i<m_vElements.size(); i++) {
      ConfigElement e = (ConfigElement)m_vElements.elementAt(i);
      // Identity, not name, decides the match, and every slot holding the same object is replaced.
      if (e == original)
        m_vElements.set(i, replacement);
    }
  }

  public void beforeSave()
  {
  }

  public void afterImport()
  {
  }

  public String getValue()
  {
    // Trimming is on by default, and a null value stays null.
    return m_bTrim&&m_value!=null?m_value.trim():m_value;
  }

  public void setValue(String value)
  {
    m_value = value;
  }

  public ConfigElement getElement(String path)
  {
    ConfigElement e = this;
    String[] paths = path.split("/");
    int start = 0;
    // a little hack, to check for if the first element is '/xxx' where
    // xxx is $getName(), in which case we'll skip that...
    if (paths.length > 1 && paths[0].length() < 1 && paths[1].length() > 0 && paths[1].compareToIgnoreCase(m_name) == 0) {
      start = 2;
    }
    // now walk the tree
    for (int i=start; i<paths.length; i++) {
      // Empty segments are skipped, so "a//b" and "a/b" reach the same element.
      if (paths[i].length() >= 1) {
        ConfigElement child = e.searchElement(paths[i]);
        if (child == null) {
          // Missing path parts are created as plain ConfigDb nodes, so this lookup never returns
          // null.
          child = new ConfigDb(paths[i]);
          e.addElement(child);
        }
        e = child;
      }
    }

    return e;
  }

  /**
   * Find the value of child element 'key', returning null if it doesn't exist,
   * null if they didn't have a value at all, or the value if they did.
   */
  public String getElementValue(String key)
  {
    ConfigElement e = searchElement(key);
    if (e != null) {
      String s = e.getValue();
      // This trims even after trimValues(false); only getValue honours that setting.
      if (s != null)
        return s.trim();
    }
    return null;
  }

  /**
   * Look for the child value identified by 'key' and set its value to 'val', creating
   * the path as necessary along the way in the config Db structure.
   */
  public void setElementValue(String key, String val)
  {
    ConfigElement e = getElement(key);
    e.setValue(val);
  }

  public void removeChildren(String name)
  {
    ArrayList list = new ArrayList();
    for (int x=0; m_vElements!=null && x<m_vElements.size(); x++) {
      ConfigElement e = (ConfigElement)m_vElements.get(x);
      if (!e.getName().equalsIgnoreCase(name))
        list.add(e);
    }
    // The child list is rewritten only when at least one case-insensitive name match was dropped.
    if (list.size() != m_vElements.size()) {
      ConfigElement[] remaining = (ConfigElement[])list.toArray(new ConfigElement[list.size()]);
      setElements(remaining);
    }
  }
}
