/*
 * Describes one constructor of a generated class: either a copy constructor, or one that takes the
 * named properties in the order given, along with description lines. equals and hashCode compare
 * definitions by these fields, so duplicate constructors can be detected. writeConstructorToSource
 * and readSigSerObjConstructorFromSource convert a definition to and from a Constructor XML
 * element.
 */
package landavio.sigobj;

import java.util.ArrayList;

import landavio.xml.XMLElement;

/**
 * This is a description for a constructor for a SigSer Object.
 *
 */
public class SigSerObjConstructorDef
  implements CodeGenConstants
{
  /**
   * Property names in parameter order. The array constructor and the setter replace null with an
   * empty array, but the no-argument constructor leaves it null.
   */
  private String[] m_propertyNames;
  private String[] m_desc;
  private boolean m_isCopyConstructor = false;
  private static String LINE_SEP = System.getProperty("line.separator", "\r\n");

  public SigSerObjConstructorDef()
  {
  }

  /**
   * Creates a copy constructor definition.
   *
   * @param copyConst ignored; the result is always a copy constructor
   */
  public SigSerObjConstructorDef(boolean copyConst)
  {
    m_propertyNames = new String[0];
    m_isCopyConstructor = true;
    m_desc = new String[] { "Copy constructor" };
  }

  public SigSerObjConstructorDef(String[] propertyNames,
                                 String[] desc)
  {
    m_propertyNames = ((propertyNames == null) ? new String[0] : propertyNames);
    m_desc = desc;
  }

  public void setPropertyNames(String[] propertyNames)
  {
    m_propertyNames = ((propertyNames == null) ? new String[0] : propertyNames);
  }

  public String[] getPropertyNames()
  {
    return m_propertyNames;
  }

  public void setDescription(String[] desc)
  {
    m_desc = desc;
  }

  public String[] getDescription()
  {
    return m_desc;
  }
  
  public void setCopyConstructor(boolean isCopyConstructor)
  {
    m_isCopyConstructor = isCopyConstructor;
  }

  public boolean isCopyConstructor()
  {
    return m_isCopyConstructor;
  }

  /**
   * All copy constructors share one hash. Otherwise the hash is the sum of the names' hashes,
   * which ignores order. It still agrees with equals, because arrays that equals accepts hold the
   * same names and so give the same sum.
   */
  public int hashCode()
  {
    if (m_isCopyConstructor)
    {
      return Integer.MAX_VALUE;
    }
  
    int ret = 0;
    // The null guard covers a definition made with the no-argument constructor and never given
    // names.
    for(int i = 0; (m_propertyNames != null) && (i < m_propertyNames.length); i++)
    {
      ret += ((m_propertyNames[i] == null) ? 0 : m_propertyNames[i].hashCode());
    }
    return ret;
  }

  public boolean equals(Object obj)
  {
    // A non-matching type or null throws inside the try, as do null property names, and the catch
    // turns every such case into false.
    try
    {
      SigSerObjConstructorDef sdd_Other = (SigSerObjConstructorDef)obj;

      // See if they are both copy constructors
      if (sdd_Other.isCopyConstructor())
      {
        return isCopyConstructor();
      }
      else if (isCopyConstructor())
      {
        return sdd_Other.isCopyConstructor();
      }
      else
      {
        String[] theirProps = sdd_Other.getPropertyNames();
        if (theirProps.length != m_propertyNames.length)
        {
          return false;
        }
  
        for(int i = 0; i < theirProps.length; i++)
        {
          // The comparison depends on order: ("a","b") and ("b","a") are different constructors.
          if (!theirProps[i].equals(m_propertyNames[i]))
          {
            return false;
          }
        }
  
        return true;
      }
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  public XMLElement toConstructorSource()
  {
    XMLElement ret = new XMLElement(null, "Constructor");
    writeConstructorToSource(ret);
    return ret;
  }

  public void writeConstructorToSource(XMLElement container)
  {
    // A copy constructor writes only the attribute, with no names and no description. Reading it
    // back gives the fixed "Copy constructor" description.
    if (isCopyConstructor())
    {
      container.setAttribute("isCopyConstructor", "true");
    }
    else
    {
      container.setAttribute("isCopyConstructor", "false");
      String[] propNames = getPropertyNames();
      for(int i = 0; i < propNames.length; i++)
      {
        XMLElement xml = new XMLElement(null, "PropertyName");
        xml.setData(propNames[i]);
        container.addChild(xml);
      }

      if (getDescription() != null)
      {
        StringBuffer descBuf = new StringBuffer();
        String[] descStrs = getDescription();
        for(int i = 0; i < descStrs.length; i++)
        {
          if (i != 0)
          {
            descBuf.append(LINE_SEP);
          }
          descBuf.append(descStrs[i]);
        }

        XMLElement xml = new XMLElement(null, "Description");
        xml.setData(descBuf.toString());
        container.addChild(xml);
      }
    }
  }

  /**
   * A true isCopyConstructor attribute makes this ignore every child. Otherwise PropertyName
   * children, matched ignoring case, are collected in document order, and children whose trimmed
   * data is null are skipped.
   */
  public static SigSerObjConstructorDef readSigSerObjConstructorFromSource(XMLElement definition)
    throws CodeGenException
  {
    if (CodeGenHelper.readBooleanAttribute(definition, "isCopyConstructor", false))
    {
      return new SigSerObjConstructorDef(true);
    }
    else
    {
      ArrayList props = new ArrayList();
      for(int i = 0; i < definition.getNumChildren(); i++)
      {
        XMLElement childElement = definition.getChild(i);
        if (childElement.getElementName().equalsIgnoreCase("PropertyName"))
        {
          String propName = childElement.getTrimmedData();
          if (propName != null)
          {
            props.add(propName);
          }
        }
      }

      return new SigSerObjConstructorDef((String[])props.toArray(new String[props.size()]),
                                         CodeGenHelper.readDescription(definition));
    }
  }
}
