package landavio.sigobj;

import java.util.ArrayList;

import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;
import landavio.xml.XMLElement;

/**
 * Contains all the information related to a SigSerObject property (either
 * an array or non-array value).
 */
public class SigSerObjPropertyDef implements CodeGenConstants, JavaSymbols
{

	/** The Mutable Class corresponding to the property type. */
	private MutableClass m_mc;

	/** Whether or not the property is an array. */
	private boolean m_isArray;

	/** The serialization type for the property. */
	private int m_serType = -1;

	/** The base name for the property (e.g. ArrayName) */
	private String m_baseName;

	/** The property name, with the first character lower cased (e.g. arrayName) */
	private String m_loweredName;

	/** The name of the constant field that the code generator is to define. */
	private String m_constantName;

	/** 
	 * The member field name (e.g. m_baseName).
	 */
	private String m_memberName;

	/**
	 * The initialization value to be used in generated code, if any.
	 */
	private String m_defaultValue;

	/** Flag indicating whether this is to be a primary key of this object. */
	private boolean m_isIdentity;

	/** Flag indicating whether this is case sensitive. */
	private boolean m_caseSensitive;

	/** 
	 * Flag indicating whether the property value may span multiple lines.
	 */
	private boolean m_mayBeMultiline;

	/**
	 * The name of the member function to set this property (e.g. 
	 * @e setArrayName).
	 */
	private String m_setterName;

	/**
	 * The name of the member function to get this property (e.g.
	 * @e getArrayName, for a non-bool field).
	 */
	private String m_getterName;

	/**
	 * The description (if any) for the property.
	 */
	private String[] m_desc;

	/**
	 * The line-separator to assume for the file being emitted to.
	 */
	private static String LINE_SEP = System.getProperty("line.separator", "\r\n");

	/**
	 * Default ctor.
	 */
	public SigSerObjPropertyDef()
	{
	}

	/**
	 * Primary ctor.
	 */
	public SigSerObjPropertyDef(MutableClass mc,
		boolean isArray,
		int serType,
		String baseName,
		String loweredName,
		String constantName,
		String memberName,
		String defaultValue,
		boolean isIdentity,
		boolean caseSensitive,
		String setterName,
		String getterName,
		String[] desc)
	{
		// mayBeMultiline is not a parameter here, so it stays false until setMayBeMultiline is
		// called.
		m_mc = mc;
		m_isArray = isArray;
		m_serType = serType;
		m_baseName = baseName;
		m_loweredName = loweredName;
		m_constantName = constantName;
		m_memberName = memberName;
		m_defaultValue = defaultValue;
		m_isIdentity = isIdentity;
		m_caseSensitive = caseSensitive;
		m_setterName = setterName;
		m_getterName = getterName;
		m_desc = desc;
	}

	/**
	 * @return The mutable class corresponding to the property type.
	 */
	public MutableClass getMC()
	{
		return m_mc;
	}

	/**
	 * Sets the mutable class for the property.
	 */
	public void setMC(MutableClass mc)
	{
		m_mc = mc;
	}

	/**
	 * Sets whether or not the property is an array.
	 */
	public void setArray(boolean isArray)
	{
		m_isArray = isArray;
	}

	/**
	 * @return Whether or not the property is an array.
	 */
	public boolean isArray()
	{
		return m_isArray;
	}

	/**
	 * Sets the serialization type code for the property.
	 */
	public void setSerType(int serType)
	{
		m_serType = serType;
	}

	/**
	 * @return The serialization type code for the property.
	 */
	public int getSerType()
	{
		return m_serType;
	}

	/**
	 * Sets the base member name (e.g. ArrayName).
	 */
	public void setBaseName(String baseMemberName)
	{
		m_baseName = baseMemberName;
	}

	/**
	 * @return The base member name (e.g. ArrayName).
	 */
	public String getBaseName()
	{
		return m_baseName;
	}

	/**
	 * Sets the lower cased name (e.g. arrayName).
	 */
	public void setLoweredName(String loweredMemberName)
	{
		m_loweredName = loweredMemberName;
	}

	/**
	 * @return The lower cased name (e.g. arrayName).
	 */
	public String getLoweredName()
	{
		return m_loweredName;
	}

	/**
	 * Sets the name of the constant field that is defined in the generated
	 * code.
	 */
	public void setConstantName(String constantName)
	{
		m_constantName = constantName;
	}

	/**
	 * @return The name of the constant field that is defined in the generated
	 * code.
	 */
	public String getConstantName()
	{
		return m_constantName;
	}

	/**
	 * Sets the name of the member field object (e.g. m_baseName).
	 */
	public void setMemberName(String memberName)
	{
		m_memberName = memberName;
	}

	/**
	 * @return The name of the member field object (e.g. m_baseName).
	 */
	public String getMemberName()
	{
		return m_memberName;
	}

	/**
	 * Sets the default value for the property; null if none.
	 */
	public void setDefaultValue(String defaultValue)
	{
		m_defaultValue = defaultValue;
	}

	/**
	* @return The default value for the class if set; otherwise null.
	*/
	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	/**
	 * Sets whether this represents an identity field.
	 */
	public void setIdentity(boolean isIdentity)
	{
		m_isIdentity = isIdentity;
	}

	/**
	 * @return Whether this represents an identity field.
	 */
	public boolean isIdentity()
	{
		return m_isIdentity;
	}

	/**
	 * Sets whether this identity is case sensitive.
	 */
	public void setCaseSensitive(boolean caseSensitive)
	{
		m_caseSensitive = caseSensitive;
	}

	/**
	 * @return Whether this identity is case sensitive.
	 */
	public boolean isCaseSensitive()
	{
		return m_caseSensitive;
	}

	/**
	 * Sets whether the property value may span multiple lines.
	 */
	public void setMayBeMultiline(boolean mayBeMultiline)
	{
		m_mayBeMultiline = mayBeMultiline;
	}

	/**
	 * @return Whether the property value may span multiple lines.
	 */
	public boolean isMayBeMultiline()
	{
		return m_mayBeMultiline;
	}

	/**
	 * Sets the name of the member function (e.g. @e setArrayName) to set the
	 * property.
	 */
	public void setSetterName(String setterName)
	{
		m_setterName = setterName;
	}

	/**
	 * @return The name of the member function (e.g. @e setArrayName) to set
	 * the property.
	 */
	public String getSetterName()
	{
		return m_setterName;
	}

	/**
	 * Sets the name of the member function (e.g. @e getArrayName, or isFlag
	 * for bool properties) to get the property.
	 */
	public void setGetterName(String getterName)
	{
		m_getterName = getterName;
	}

	/**
	 * @return The name of the member function (e.g. @e getArrayName, or isFlag
	 * for bool properties) to get the property.
	 */
	public String getGetterName()
	{
		return m_getterName;
	}

	/**
	 * Sets the description (if any) of the property.
	 */
	public void setDescription(String[] desc)
	{
		m_desc = desc;
	}

	/**
	 * @return The description (if any) of the property.
	 */
	public String[] getDescription()
	{
		return m_desc;
	}

	/**
	 * This generates an example XML fragment containing a null property.
	 */
	public XMLElement getExampleNullElement()
	{
		XMLElement ret = new XMLElement(null, getBaseName());
		SigSerialization.writeNullDirect(ret, true);
		return ret;
	}

	/**
	 * For non-array scalar property types, this will generate an example
	 * XML fragment containing a non-null value; otherwise, a null example
	 * XML fragment is returned.
	 */
	public XMLElement getExampleNonBlankElement()
	{
		// Arrays, negative ser types and ser types 7 through 10 fall back to the null example.
		if ((!isArray()) && getSerType() >= 0 && getSerType() != 7 && getSerType() != 8 && getSerType() != 9 && getSerType() != 10)
		{
			XMLElement ret = new XMLElement(null, getBaseName());
			// Ser type 6 gets "false" (and an "is" getter below). Every other accepted type gets
			// "0".
			if (getSerType() == 6)
				ret.setData("false");
			else
				ret.setData("0");
			return ret;
		}
		else
			return getExampleNullElement();
	}

	public XMLElement toPropertySource()
	{
		XMLElement ret = new XMLElement(null, "Property");
		writePropertyToSource(ret);
		return ret;
	}

	public void writePropertyToSource(XMLElement container)
	{
		container.setAttribute("name", getBaseName());
		// The boolean is concatenated to an empty string, so the attribute is "true" or "false".
		container.setAttribute("isArray", "" + isArray());
		// The MutableClass must be set before writing, or this throws NullPointerException.
		container.setAttribute("jType", getMC().getFullyQualifiedName());

		if (getDefaultValue() != null)
		{
			XMLElement xml = new XMLElement(null, "DefaultAssignment");
			xml.setData(getDefaultValue());
			container.addChild(xml);
		}

		if (getDescription() != null)
		{
			StringBuffer descBuf = new StringBuffer();
			String[] descStrs = getDescription();
			for (int i = 0; i < descStrs.length; ++i)
			{
				// A separator goes between lines only, never after the last one. {"a","b"} becomes
				// "a" + LINE_SEP + "b". An empty array still writes an empty Description.
				if (i != 0) descBuf.append(LINE_SEP);

				descBuf.append(descStrs[i]);
			}
			 //.. write out the description now
			XMLElement xml = new XMLElement(null, "Description");
			xml.setData(descBuf.toString());
			container.addChild(xml);
		}

		container.setAttribute("isIdentity", "" + isIdentity());
		// caseSensitive is written only for identity properties, which mirrors the reader, so it
		// round-trips.
		if (isIdentity()) container.setAttribute("caseSensitive", "" + isCaseSensitive());

		container.setAttribute("mayBeMultiline", "" + isMayBeMultiline());
	}

	public static SigSerObjPropertyDef[] readPropertiesFromSource(XMLElement parentOfProperties)
		throws CodeGenException
	{
		ArrayList ret = new ArrayList();
		int num = parentOfProperties.getNumChildren();
		for (int i = 0; i < num; ++i)
		{
			String name = parentOfProperties.getChild(i).getElementName();
			// Children without an element name are skipped before the case-insensitive comparison.
			if (name == null) continue;
			if (name.equalsIgnoreCase("Property"))
				ret.add(readPropertyFromSource(parentOfProperties.getChild(i)));
		}
		return (SigSerObjPropertyDef[]) ret.toArray(new SigSerObjPropertyDef[ret.size()]);
	}

	public static SigSerObjPropertyDef readPropertyFromSource(XMLElement propertyElement)
		throws CodeGenException
	{
		SigSerObjPropertyDef ret = new SigSerObjPropertyDef();
		ret.setBaseName(CodeGenHelper.readRequiredAttribute(propertyElement, "name"));
		ret.setLoweredName(ret.getBaseName());
		// Only the first character is lowered: "ArrayName" becomes "arrayName", while "arrayName"
		// is kept. An empty name throws StringIndexOutOfBoundsException here.
		if (Character.isUpperCase(ret.getBaseName().charAt(0)))
			ret.setLoweredName(Character.toLowerCase(ret.getBaseName().charAt(0)) + ret.getBaseName().substring(1));

		// With a lowered name of "arrayName", the member is "m_arrayName".
		ret.setMemberName("m_" + ret.getLoweredName());
		ret.setConstantName(CodeGenHelper.makeConstantName(ret.getLoweredName()));

		ret.setArray(CodeGenHelper.readBooleanAttribute(propertyElement, "isArray", false));
		String typeName = CodeGenHelper.readRequiredAttribute(propertyElement, "jType");
		ret.setSerType(CodeGenHelper.toBuiltInSerializableTypeVal(typeName));
		// A built-in ser type (0 and up) takes the built-in class, which already accounts for
		// isArray. A negative one treats jType as a plain class name.
		if (ret.getSerType() >= 0)
			ret.setMC(CodeGenHelper.toBuiltInSerializableTypeMC(ret.getSerType(), ret.isArray()));
		else
		{
			ret.setMC(new MutableClass(typeName));
			// An array property wraps the element class in a second MutableClass.
			if (ret.isArray()) ret.setMC(new MutableClass(ret.getMC()));
		}

		XMLElement defaultElement = propertyElement.getOptChild("DefaultAssignment");
		// The default value is stored trimmed. With no DefaultAssignment it stays null.
		if (defaultElement != null) ret.setDefaultValue(defaultElement.getTrimmedData());
		ret.setDescription(CodeGenHelper.readDescription(propertyElement));
		ret.setIdentity(CodeGenHelper.readBooleanAttribute(propertyElement, "isIdentity", false));
		// caseSensitive is read only for identity properties; otherwise it stays false.
		if (ret.isIdentity())
			ret.setCaseSensitive(CodeGenHelper.readBooleanAttribute(propertyElement, "caseSensitive", false));

		ret.setMayBeMultiline(CodeGenHelper.readBooleanAttribute(propertyElement, "mayBeMultiline", false));

		// Accessors use the base name, not the lowered name: "ArrayName" gives "getArrayName" and
		// "setArrayName", and ser type 6 gives "isArrayName".
		ret.setGetterName((ret.getSerType() == 6 ? "is" : "get") + ret.getBaseName());
		ret.setSetterName("set" + ret.getBaseName());
		return ret;
	}
}
