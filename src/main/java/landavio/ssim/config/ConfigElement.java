/*
 * Declares a node of a configuration tree: a named element carrying an optional text value,
 * name/value attributes and an ordered list of child elements, addressed by slash-separated paths.
 * In ConfigDb, getElement creates missing nodes along the path, while searchElement returns null
 * when any step is absent.
 */
package landavio.ssim.config;

/**
 * Reflects an element from a db config file
 *  
 */
public interface ConfigElement
{
  /**
   * Plain mutable pair; ConfigDb.setAttribute changes the value of a matching instance in place
   * instead of replacing it.
   */
  public static class Attribute
  {
    public String name;
    public String value;
  }

  public String getName();
  public void setName(String name);

  public Attribute[] getAttributes();
  public String getAttribute(String name);
  public void setAttribute(String name, String value);
  public void setAttributes(Attribute[] attrs);
  public void addAttribute(Attribute attr);

  public ConfigElement[] getElements();
  public ConfigElement getElement(String path);
  public ConfigElement searchElement(String path);
  public ConfigElement searchElement(String basePath, String valuePath, String searchValue);
  public void setElements(ConfigElement[] values);
  public void findAndReplaceOrAdd(ConfigElement replacement);
  public void findAndReplaceOrAdd(String searchPath, String childPath, String childValue, ConfigElement replacement);
  public void addElement(ConfigElement e);
  public String searchValue(String path);
  
  public String getElementValue(String key);
  public void setElementValue(String key, String val);

  public String getValue();
  public void setValue(String value);

  public void removeChildren(String name);

  public void beforeSave();
  public void afterImport();
}
