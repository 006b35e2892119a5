package landavio;

import java.util.Vector;

/**
 * Element subclass for representing an ordered list of 
 * strings (internally stored in a Vector).
 */
public class ListElement extends ContainerElement {
  /**
   * Raw Vector of Strings. The extra synchronized blocks in setStrings and getStrings make
   * clear-and-refill and size-and-copy atomic with respect to each other.
   */
  private Vector strings = new Vector();
  public static final String MEMBER_TAG = "MemberTag";
  /**
   * Never null, and never changed in place. Add and remove build a new array and swap it in, so a
   * loop over the old array keeps a stable snapshot.
   */
  private ListElementDataValidator[] m_validators;
  private String childrenName;

  /**
   * Constructs a new empty ListElement
   * @param name the name of this ListElement
   * @param childrenName the XML element name to use for individual list elements.
   */
  public ListElement(String name, String childrenName) {
    this((Element)null, name, "", childrenName);
  }

  /**
   * Constructs a new empty ListElement
   * @param name the name of this ListElement
   * @param comment the comment that appears next to this Element in the 
   * XML encoding
   * @param childrenName the XML element name to use for individual list elements.
   */
  public ListElement(String name, String comment, String childrenName) {
    this((Element)null, name, comment, childrenName);
  }

    /**
   * Constructs a new empty ListElement
   * @param name the name of this ListElement
   * @param comment the comment that appears next to this Element in the 
   * XML encoding
   * @param childrenName the XML element name to use for individual list elements.
   */
  public ListElement(Element parent, String name, String comment, String childrenName) {

    super(parent, name, comment);
    this.childrenName = childrenName;
    // The child tag name is also published as the MemberTag attribute.
    setAttribute(MEMBER_TAG, childrenName);
    setExternalizationPolicy(2);
    m_validators = new ListElementDataValidator[0];

  }

  /**
   * Adds an ListElementDataValidator to this ListElement.  If the 
   * ListElementDataValidator is already in the validation list, the request
   * is ignored.
   *
   * @param validator ListElementDataValidator to add to the list of 
   * ListElementDataValidator instances for this ListElement
   */
  public synchronized void addListDataValidator(ListElementDataValidator validator) {
    // Matching uses identity (==), so an equal but distinct validator instance is added again.
    if (locateValidator(validator) != -1)
      return; // it's already in the list...
    ListElementDataValidator [] newValidators = new ListElementDataValidator[m_validators.length + 1];
    System.arraycopy(m_validators, 0, newValidators, 0, m_validators.length);
    newValidators[m_validators.length] = validator;
    m_validators = newValidators;
  }

  /**
   * Removes an ListElementDataValidator from this ListElement.  If the 
   * ListElementDataValidator is not in the validation list, the request
   * is ignored.
   *
   * @param validator ListElementDataValidator to remove from the list of 
   * ListElementDataValidator instances for this ListElement
   */
  public synchronized void removeListDataValidator(ListElementDataValidator validator) {
    int location = locateValidator(validator);
    if (location == -1) // If the entry is not found, return w/out doing anything
      return;
    // Three copy cases. Removing index 1 from [a,b,c] copies a, then c, giving [a,c].
    if (location == 0) {
      if (m_validators.length == 1) {
        m_validators = new ListElementDataValidator[0];
        return;
      }
      ListElementDataValidator [] newValidators = new ListElementDataValidator[m_validators.length - 1];
      System.arraycopy(m_validators, 1, newValidators, 0, newValidators.length);
      m_validators = newValidators;
      return;
    }
    if (location == m_validators.length - 1) {  // handle the last entry case
      ListElementDataValidator [] newValidators = new ListElementDataValidator[m_validators.length - 1];
      System.arraycopy(m_validators, 0, newValidators, 0, newValidators.length);
      m_validators = newValidators;
      return;
    }
    ListElementDataValidator [] newValidators = new ListElementDataValidator[m_validators.length - 1];
    System.arraycopy(m_validators, 0, newValidators, 0, location);
    System.arraycopy(m_validators, location + 1, newValidators, location, m_validators.length - 1 - location);
    m_validators = newValidators;
  }

  /**
   * returns the index of a validator in the validator list or -1
   * if the validator isn't in the validator list.
   */
  private int locateValidator(ListElementDataValidator validator) {
    for (int i = 0; i < m_validators.length; i++)
      if (m_validators[i] == validator)
        return i;
    return -1;
  }

  /**
   * Returns the string "list"
   * @return the string "list"
   */
  public String getType() {
    return "list";
  }

  /**
   * Appends a String to the end of this ListElement.  Fires an
   * ElementEvent as a result.
   */
  public void addString(String str) throws BadElementException {
    // The first validator that throws aborts the add. Earlier validators have already run, the
    // string is not added and no event fires.
    for (ListElementDataValidator validator : m_validators) {
      validator.validateAdd(this, str);
    }
    strings.add(str);
    fireElementChanged();
  }

  /**
   * Removes a String from this ListElement.  Fires an
   * ElementEvent as a result.
   */
  public void removeString(String str) throws BadElementException {
    for (ListElementDataValidator validator : m_validators) {
      validator.validateRemove(this, str);
    }
    // Only the first equal occurrence is removed. If str is absent nothing changes, but the event
    // still fires.
    strings.remove(str);
    fireElementChanged();
  }

  /**
   * Removes all Strings from this ListElement.
   */
  public void removeAllStrings() {
    // No validators are consulted when clearing.
    strings.clear();
    fireElementChanged();
  }

  /**
   * Sets the String array of this ListElement to newData.  The contents of newData
   * are copied into this ListElement one by one.
   * @param newData the array of Strings with which to set this ListElement.
   */
  public void setStrings(String[] newData) throws BadElementException {
    for (ListElementDataValidator validator : m_validators) {
      // Validators see the whole new array before the current contents are touched.
      validator.validateReplace(this, newData);
    }
    synchronized(strings) {
    strings.clear();
      for ( int i = 0 ; i< newData.length; i++ )
        strings.add(newData[i]);
    }
    fireElementChanged();
  }

  /**
   * Returns true if this ListElement contains a String that equals the target String.
   * @param target the String to compare elements in this ListElement against.
   * @return true if this ListElement contains target.
   */
  public boolean contains(String target) {
    return strings.contains(target);
  }

  /**
   * Returns the String array of this ListElement.
   * @return the String array of this ListElement.
   */
  public String[] getStrings() {
    String[] strs;
    synchronized(strings) {
      strs = new String[strings.size()];
      strs = (String[])strings.toArray(strs);
    }
    return strs;
  }
  
  public String getValueString() {
    String [] strs = getStrings();
    StringBuffer sb = new StringBuffer("");
    // The first entry gets no newline or indent. Each later entry goes on a new line after the
    // indent. For ["a","b"] with childrenName "Item": "<Item> a </Item>", newline, indent, "<Item>
    // b </Item>". An empty list gives an empty string.
    if ( strs.length > 0 )
      sb.append("<" + childrenName + "> " + strs[0] + " </" + childrenName + ">");
    for ( int i = 1; i < strs.length; i++ ) {
      sb.append("\n");
      sb.append(getIndentString());
      sb.append("<" + childrenName + "> " + strs[i] + " </" + childrenName + ">");
    }
    return sb.toString();
  }
    /**
   * Returns the XML element name used for this <code>Element</code>'s 
   * children.
   */
  public String getChildrenName() {
    return childrenName;
  }
  
}
