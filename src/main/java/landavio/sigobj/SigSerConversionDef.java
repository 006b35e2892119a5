package landavio.sigobj;

import java.util.ArrayList;

import landavio.xml.XMLElement;

/**
 * A SigSerConversionDef is a model for a SigSerConversion definition.
 *
 */
public class SigSerConversionDef
  implements CodeGenConstants
{
  /**
   * Joins description lines. It falls back to "\r\n" when the property is unset.
   */
  private static String LINE_SEP = System.getProperty("line.separator", "\r\n");

  private String[] m_desc;
  private String m_package;
  /**
   * A conversion goes from m_startVer to m_finishVer. Both stay 0 until set.
   */
  private int m_startVer, m_finishVer;
  private String m_methodName;
  private String m_className;
  private boolean m_isNOOP;

  public SigSerConversionDef()
  {
  }

  public void setNOOP(boolean isNOOP)
  {
    m_isNOOP = isNOOP;
  }

  public boolean isNOOP()
  {
    return m_isNOOP;
  }

  /**
   * Sets the package in which this conversion will live.
   *
   * @param pkg the package this conversion will live
   */
  public void setPackage(String pkg)
  {
    m_package = pkg;
  }

  public String getPackage()
  {
    return m_package;
  }

  /**
   * Sets the name of the class to which this conversion will be attached.
   *
   * @param className the name of the class to which this conversion will be attached
   */
  public void setClassName(String className)
  {
    m_className = className;
  }

  public String getClassName()
  {
    return m_className;
  }

  /**
   * The name of the conversion method that will be specified on m_className
   *
   * @Param methodName the name of the method 
   */
  public void setMethodName(String methodName)
  {
    m_methodName = methodName;
  }

  public String getMethodName()
  {
    return m_methodName;
  }

  /**
   * Sets the version number that this converts from.
   *
   * @param startVer the version number that this converts from
   */
  public void setStartVer(int startVer)
  {
    m_startVer = startVer;
  }

  public int getStartVer()
  {
    return m_startVer;
  }

  /**
   * Sets the version number that this converts to.
   *
   * @param finishVer the version number that this converts to
   */
  public void setFinishVer(int finishVer)
  {
    m_finishVer = finishVer;
  }

  public int getFinishVer()
  {
    return m_finishVer;
  }

  /**
   * Sets the description for this conversion.
   *
   * @param desc the description for this converstion
   */
  public void setDescription(String[] desc)
  {
    m_desc = desc;
  }

  public String[] getDescription()
  {
    return m_desc;
  }

  /**
   * Returns the fully qualified class name of the class o nwhich this
   * conversion will live.
   *
   * @return full class name of the class on which this conversion will live
   */
  public String getFQClassName()
  {
    // Only a null package yields the bare class name.
    if (getPackage() == null)
    {
      return getClassName();
    }
    else
    {
      return getPackage() + "." + getClassName();
    }
  }

  /**
   * Outputs this definition as a Conversion XML element.
   *
   * @return the generated Conversion element
   */
  public XMLElement toSource()
  {
    XMLElement ret = new XMLElement(null, "Conversion");
    writeToSource(ret);
    return ret;
  }

  /**
   * Writes out a conversion definition into the given 
   * XML element.  It puts in {@link #setPackage},
   * {@link #setClassName}, {@link #setMethodName}, {@link #setStartVer},
   * {@link #setFinishVer}, and {@link #setDescription}
   *
   * @param container Element to put all the information into
   */
  public void writeToSource(XMLElement container)
  {
    container.setAttribute("package", m_package);
    container.setAttribute("classname", m_className);
    container.setAttribute("methodName", m_methodName);
    // Versions are written as decimal text, which readFromSource parses back.
    container.setAttribute("convertFromVer", "" + m_startVer);
    container.setAttribute("convertToVer", "" + m_finishVer);
    if (m_isNOOP)
    {
      container.setAttribute("isNOOP", "true");
    }

    // Lines are joined with LINE_SEP into one Description element. With a null description the
    // element is omitted, and an empty array gives an empty element.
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

  /**
   * Reads every Conversion child of the given XML element and returns
   * the conversion definitions.
   *
   * @param parentOfConversions XML element whose Conversion children are read
   * @return the conversion definitions found
   * @exception CodeGenException if there is a problem parsing the XML
   */
  public static SigSerConversionDef[] readAllFromSource(XMLElement parentOfConversions)
    throws CodeGenException
  {
    // Order follows the document. Children with other or null names are skipped, and an empty
    // array is returned when none match.
    ArrayList ret = new ArrayList();
    int num = parentOfConversions.getNumChildren();

    for(int i = 0; i < num; i++)
    {
      String name = parentOfConversions.getChild(i).getElementName();
      if ((name != null) && name.equalsIgnoreCase("Conversion"))
      {
        // The first bad Conversion aborts the whole read with its exception.
        ret.add(readFromSource(parentOfConversions.getChild(i)));
      }
    }

    return (SigSerConversionDef[])ret.toArray(new SigSerConversionDef[ret.size()]);
  }

  public static SigSerConversionDef readFromSource(XMLElement conversionElement)
    throws CodeGenException
  {
    SigSerConversionDef ret = new SigSerConversionDef();

    String fromStr = conversionElement.getOptAttribute("convertFromVer");
    if (fromStr == null)
    {
      throw new CodeGenException("Missing required attribute: \"convertFromVer\"");
    }
    try
    {
      // The value is trimmed first, so " 3 " parses. Any parse failure becomes a CodeGenException
      // quoting the raw text.
      ret.setStartVer(Integer.parseInt(fromStr.trim()));
    }
    catch(Exception ex)
    {
      throw new CodeGenException("Value for attribute: \"convertFromVer\" must be a valid number.  Currently set to \"" + fromStr + "\"");
    }

    String toStr = conversionElement.getOptAttribute("convertToVer");
    if (toStr == null)
    {
      throw new CodeGenException("Missing required attribute: \"convertToVer\"");
    }
    try
    {
      ret.setFinishVer(Integer.parseInt(toStr.trim()));
    }
    catch(Exception ex)
    {
      throw new CodeGenException("Value for attribute: \"convertToVer\" must be a valid number.  Currently set to \"" + toStr + "\"");
    }

    // Only "true", in any case and with surrounding spaces, sets NOOP. A missing or other value
    // means false.
    ret.setNOOP((conversionElement.getOptAttribute("isNOOP") == null) ? false :
                conversionElement.getOptAttribute("isNOOP").trim().equalsIgnoreCase("true"));
    // A NOOP conversion needs no class or method, so package, class and method stay null.
    if (!ret.isNOOP())
    {
      ret.setPackage(conversionElement.getOptAttribute("package"));
      ret.setClassName(CodeGenHelper.readRequiredAttribute(conversionElement, "classname"));
      ret.setMethodName(CodeGenHelper.readRequiredAttribute(conversionElement, "methodName"));
    }
    // The description is read for NOOP and regular conversions alike.
    ret.setDescription(CodeGenHelper.readDescription(conversionElement));
    return ret;
  }
}
