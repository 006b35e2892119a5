package landavio;

import java.io.IOException;

import landavio.xml.XMLElement;

/**
 * This class provides an interface to the core configuration system.
 * It provides two functions: one to load/save
 * configuration into memory, and one to find elements within the
 * tree.
 */
public interface ConfigurationManager
{
  /**
   * Loads the modified content into memory.
   */
  public void load();

  /**
   * Loads both modified and data content into memory.
   */
  public void load(Element root)
      throws Exception, IOException;

  /**
   * Loads the modified content in memory into the element.
   */
  public void load(String address, Element root)
      throws IOException, Exception;

  /**
   * Loads the data content in memory into the element.
   */
  public void loadData(String address, Element root)
      throws IOException, Exception;

  /**
   * Saves both modified and unmodified values from memory.
   */
  public void save();

  /**
   * Saves both modified and unmodified values to the specified root.
   * Note that the root must already have been added with addRoot().
   */
  public void save(Element root);

  /**
   * Saves the named root.
   */
  public void save(String name, Element root);

  /**
   * Saves only modified values from memory.
   */
  public void saveChanges();

  /**
   * Saves only modified values to the specified root.
   * Note that the root must already have been added with addRoot().
   */
  public void saveChanges(Element root);

  /**
   * Saves the tree rooted at this element.
   */
  public void saveChanges(String address, Element root);

  /**
   * Adds a persistent root to this configuration manager.
   *
   * @return true if added successfully.
   */
  public abstract boolean addRoot(Element root);

  /**
   * Returns the persistent root requested by the given address.
   *
   * @return the Element, else null if there is no such element.
   */
  public Element getRoot(String path);

  /**
   * Returns the number of root configuration elements
   */
  public int getNumRoots();

  /**
   * Returns the root configuration element names
   */
  public String[] getRootNames();

  /**
   * Returns the ith root configuration element
   */
  public Element getRoot( int i );


  /**
   * Defaults startup identifier for the object that is the root of the
   * system.
   */
  static public final String SYSTEM_ROOT           = "LandavioSystemRoot";

  /**
   * Executes the requested procedure and returns the result
   */
  public String callProc(XMLElement procElem) throws Exception;

  /**
   * Finds the element addressed by the given XML element.
   *
   * @return The Element requested.
   */
  public Element findAddressedElement(XMLElement el)
      throws BadElementException;

  /**
   * Convenience function to find an element using a ".-separated"
   * string of names for root and contained elements.
   *
   * @param path A string of element names separated by ".", where
   * the first name is treated as the root of the path
   * (See getRoot), and successive names are names of contained
   * elements.
   *
   * @return The element addressed by the path.
   *
   * @throws BadElementException if not found
   */

  public Element findAddressedElement(String path)
      throws BadElementException, Exception;

  /**
   * Adds the item to the list of items described by the element.
   */
  public void addListString(Element el, String item)
      throws BadElementException;

  /**
   * Removes the item from the list of items described by the element.
   */
  public void removeListString(Element el, String item)
      throws BadElementException;

  /**
   * This procedure should be called by any elements that change to
   * allow for user interface updates.
   *
   * @param elementEvent The event describing the change.
   */
  public void elementChanged(ElementEvent elementEvent);

  /**
   * Set the element load exception handler.
   */
  public void setElementLoadExceptionHandler(ElementLoadExceptionHandler value);
}
