/*
 * Holds what every serializable definition shares: a MutableClass model of the class, a version
 * number and description lines. It converts them to and from XML. objToSource writes classname,
 * package and version attributes, a Description child and an optional Extends child.
 * populateFromXMLSource reads the same layout back into a definition object. A round trip restores
 * the superclass only when both directions use the same defaultExtension.
 */
package landavio.sigobj;

import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;
import landavio.xml.XMLElement;

/**
 * This is base definition for all SigSerializable Definitions
 *
 */
public abstract class SigSerObjBaseDef
  implements CodeGenConstants, JavaSymbols
{
  private MutableClass m_mc;
  private int m_ver;
  private String[] m_desc;

  public SigSerObjBaseDef()
  {
  }

  public SigSerObjBaseDef(MutableClass mc, int ver, String[] desc)
  {
    m_mc = mc;
    m_ver = ver;
    m_desc = desc;
  }

  public MutableClass getMC()
  {
    return m_mc;
  }

  public void setMC(MutableClass mc)
  {
    m_mc = mc;
  }

  public void setVersion(int ver)
  {
    m_ver = ver;
  }

  public int getVersion()
  {
    return m_ver;
  }

  public void setDescription(String[] desc)
  {
    m_desc = desc;
  }

  public String[] getDescription()
  {
    return m_desc;
  }

  /**
   * This overload never writes an Extends child, because includeExtends is false.
   */
  protected void objToSource(XMLElement defElement)
  {
    objToSource(defElement, false, SigSerObjectBase.class.getName());
  }

  protected void objToSource(XMLElement defElement,
                             boolean includeExtends,
                             String defaultExtension)
  {
    // getMC() must already be set; a definition built with the no-argument constructor and no
    // setMC call fails here.
    String className = getMC().getAtomicName();
    String pkg = getMC().getPackageName();

    defElement.setAttribute("classname", className);
    // A null or blank package is left out; on reading, a missing package yields a bare class name.
    if ((pkg != null) && !"".equals(pkg.trim()))
    {
      defElement.setAttribute("package", pkg);
    }
    defElement.setAttribute("version", Integer.toString(getVersion()));
  
    // The lines are joined with the platform line separator, for example {"a","b"} becomes "a\nb"
    // on Unix; an empty array writes no Description.
    if ((getDescription() != null) && (getDescription().length > 0))
    {
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < getDescription().length; i++)
      {
        if (i != 0)
        {
          sb.append(System.getProperty("line.separator", "\r\n"));
        }
        sb.append(getDescription()[i]);
      }
  
      XMLElement descElement = new XMLElement(null, "Description");
      descElement.setData(sb.toString());
      defElement.addChild(descElement);
    }

    // Extends is written only when the superclass differs from both defaultExtension and
    // java.lang.Object. Reading with the same defaultExtension then restores the default when the
    // element is absent.
    if (includeExtends &&
        (getMC() != null) &&
        (getMC().getSuperclass() != null) &&
        (!getMC().getSuperclass().getFullyQualifiedName().equals(defaultExtension)) &&
        (!getMC().getSuperclass().getFullyQualifiedName().equals("java.lang.Object")))
    {
      XMLElement extendsElement = new XMLElement(null, "Extends");
      defElement.addChild(extendsElement);
      extendsElement.setAttribute("classname", getMC().getSuperclass().getAtomicName());
      if (getMC().getSuperclass().getPackageName() != null)
      {
        extendsElement.setAttribute("package", getMC().getSuperclass().getPackageName());
      }
    }
  }

  protected static void populateFromXMLSource(XMLElement definition,
                                              SigSerObjBaseDef def,
                                              String defaultExtension)
    throws CodeGenException
  {
    String className = CodeGenHelper.readRequiredAttribute(definition, "classname");
    String pkg = CodeGenHelper.readOptionalAttribute(definition, "package", null);
    // Package "a.b" with class "C" gives "a.b.C"; with no package attribute it gives just "C".
    String fullName = (((pkg == null) ? "" : (pkg + ".")) + className);

    def.setMC(new MutableClass(fullName));
    def.setVersion(CodeGenHelper.readVersion(definition));

    XMLElement extendsElement = definition.getOptChild("Extends");

    // Without an Extends child, the superclass is set to defaultExtension, so after this method
    // the class always has a superclass.
    MutableClass theSuperClass = new MutableClass(defaultExtension);
    if (extendsElement != null)
    {
      className = CodeGenHelper.readRequiredAttribute(extendsElement, "classname");
      pkg = CodeGenHelper.readOptionalAttribute(extendsElement, "package", null);
      fullName = (((pkg == null) ? "" : (pkg + ".")) + className);
      theSuperClass = new MutableClass(fullName);
    }
    def.getMC().setSuperclass(theSuperClass);

    def.setDescription(CodeGenHelper.readDescription(definition));
  }
}
