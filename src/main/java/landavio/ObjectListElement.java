package landavio;

/**
 * External container element which manages members 
 * of one particular class.  The members of the list are managed via the
 * <code>addObject(String)</code> and <code>removeObject(String)</code>, and <code>
 * removeAllObjects()</code> methods.
 */
public abstract class ObjectListElement extends ContainerElement {
  
  /**
   * Constructs a new empty ObjectListElement
   * @param name the name of this ObjectListElement
   */
  public ObjectListElement(String name) {
    this((Element)null, name, "");
  }

  /**
   * Constructs a new empty ObjectListElement
   * @param name the name of this ObjectListElement
   * @param comment the comment that appears next to this Element in the 
   * XML encoding
   */
  public ObjectListElement(String name, String comment) {
    this((Element)null, name, comment);
  }

  public ObjectListElement(Element parent, String name, String comment) {
    super(parent, name, comment);
    // Uses the same externalization policy as ListElement.
    setExternalizationPolicy(2);
  }

  public String getType() {
    return "list";
  }
  
  /**
   * Creates children with <code>createChildElement(String)</code>
   * and adds them to the ObjectListElement.
   */
  public Element addObject(String name) {
    // Names are not checked for duplicates. Adding the same name twice yields two children.
    Element el = createChildElement(name);
    this.children.add(el);
    el.setParent(this);
    // The list listens to each child, so changes to members reach this container.
    el.addElementListener(this);
    return el;
  }

  /**
   * Removes the child Element with the given name from the list.
   */
  public void removeObject(String str) {
    // Lookup and removal share the children lock, so no other synchronized change on children can
    // interleave.
    synchronized(children) {
      Element child = getChild(str);
      children.removeElement(child);
    }
  }

  public void removeAllObjects() {
    children.clear();
  }

  /**
   * Creates a new child <code>Element</code> with the given name for this
   * <code>ObjectListElement</code>.
   */
  protected abstract Element createChildElement(String name);
  
}
