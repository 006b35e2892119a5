/*
 * Holds the definition of a serializable object type (its properties, constructors and
 * conversions) and converts it to and from XML. readSigSerObjFromSource builds a definition from
 * an element, seeding two blank constructors and adding a full constructor over every property
 * when reading adds no other. writeObjectToSource writes the inherited header first, then
 * constructors, properties and conversions as child elements. The three arrays start null and are
 * read through getters that substitute a fresh empty array.
 */
package landavio.sigobj;

import java.util.ArrayList;
import java.util.HashSet;

import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;
import landavio.xml.XMLElement;

public class SigSerObjDef extends SigSerObjBaseDef
	implements CodeGenConstants, JavaSymbols
{
	/**
	 * Left null until set; getProperties returns this array itself, not a copy, so changes made
	 * through it alter this definition.
	 */
	private SigSerObjPropertyDef[] m_properties;
	private SigSerObjConstructorDef[] m_constructors;
	private SigSerConversionDef[] m_conversions;

	public SigSerObjDef()
	{
	}

	public SigSerObjDef(MutableClass mc,
		int ver,
		SigSerObjPropertyDef[] properties,
		String[] desc)
	{
		super(mc, ver, desc);
		m_properties = properties;
	}

	public void setConstructors(SigSerObjConstructorDef[] constructors)
	{
		m_constructors = constructors;
	}

	public SigSerObjConstructorDef[] getConstructors()
	{
		// When nothing is set, a new empty array is made on each call; otherwise the stored array
		// itself is returned.
		return (m_constructors == null) ? new SigSerObjConstructorDef[0] : m_constructors;
	}

	public void addConstructor(SigSerObjConstructorDef constructor)
	{
		// Grows by copying into an array one slot longer, so each add costs time in proportion to
		// the current count; arrays handed out earlier keep their old contents.
		SigSerObjConstructorDef[] existing = getConstructors();
		if (existing == null) existing = new SigSerObjConstructorDef[0];
		SigSerObjConstructorDef[] newConsts = new SigSerObjConstructorDef[existing.length + 1];
		System.arraycopy(existing, 0, newConsts, 0, existing.length);
		newConsts[existing.length] = constructor;
		setConstructors(newConsts);
	}

	public void setProperties(SigSerObjPropertyDef[] properties)
	{
		m_properties = properties;
	}

	public SigSerObjPropertyDef[] getProperties()
	{
		return (m_properties == null) ? new SigSerObjPropertyDef[0] : m_properties;
	}

	public void addProperty(SigSerObjPropertyDef property)
	{
		SigSerObjPropertyDef[] existing = getProperties();
		if (existing == null) existing = new SigSerObjPropertyDef[0];
		SigSerObjPropertyDef[] newProps = new SigSerObjPropertyDef[existing.length + 1];
		System.arraycopy(existing, 0, newProps, 0, existing.length);
		newProps[existing.length] = property;
		setProperties(newProps);
	}

	public void setConversions(SigSerConversionDef[] conversions)
	{
		m_conversions = conversions;
	}

	public SigSerConversionDef[] getConversions()
	{
		return (m_conversions == null) ? new SigSerConversionDef[0] : m_conversions;
	}

	public void addConversion(SigSerConversionDef conv)
	{
		SigSerConversionDef[] existing = getConversions();
		if (existing == null) existing = new SigSerConversionDef[0];
		SigSerConversionDef[] newConv = new SigSerConversionDef[existing.length + 1];
		System.arraycopy(existing, 0, newConv, 0, existing.length);
		newConv[existing.length] = conv;
		setConversions(newConv);
	}

	public SigSerObjPropertyDef getPropertyByBaseName(String baseName)
	{
		// Linear scan using exact, case-sensitive equals; returns the first match, or null when no
		// property has that base name.
		SigSerObjPropertyDef[] props = getProperties();
		for (int i = 0; i < props.length; ++i)
			if (props[i].getBaseName().equals(baseName))
				return props[i];
		return null;
	}

	public XMLElement toObjectSource()
	{
		XMLElement ret = new XMLElement(null, "SigSerObjectDef");
		writeObjectToSource(ret);
		return ret;
	}

	public void writeObjectToSource(XMLElement container)
	{
		// Passes the name of SigSerObjectBase, looked up once and cached in sigSerObjectBaseClass,
		// to the inherited writer before any child is added.
		objToSource(container, true, (sigSerObjectBaseClass == null ? (sigSerObjectBaseClass = classForName("landavio.sigobj.SigSerObjectBase")) : sigSerObjectBaseClass)
			.getName());

		SigSerObjConstructorDef[] constructors = getConstructors();
		for (int i = 0; i < constructors.length; ++i)
			container.addChild(constructors[i].toConstructorSource());

		SigSerObjPropertyDef[] props = getProperties();
		for (int i = 0; i < props.length; ++i)
			container.addChild(props[i].toPropertySource());

		SigSerConversionDef[] conversions = getConversions();
		for (int i = 0; i < conversions.length; ++i)
			container.addChild(conversions[i].toSource());
	}

	/**
	* Creates a new object definition from its XML source, reading the
	* properties, constructors and conversions it contains.
	*/
	public static SigSerObjDef readSigSerObjFromSource(XMLElement definition)
		throws CodeGenException
	{
		SigSerObjDef ret = new SigSerObjDef();

		// Fills the inherited fields from the element, using the same cached SigSerObjectBase name
		// as writeObjectToSource.
		populateFromXMLSource(definition, ret, (sigSerObjectBaseClass == null ? (sigSerObjectBaseClass = classForName("landavio.sigobj.SigSerObjectBase")) : sigSerObjectBaseClass).getName());

		// Start with the blank constructors; a full constructor may be
		//  added later.
		ArrayList propertyList = new ArrayList();
		// A HashSet, so the final constructor order does not follow the source, and whether a read
		// constructor counts as new depends on its equals.
		HashSet constructorSet = new HashSet();
		constructorSet.add(new SigSerObjConstructorDef(true));
		constructorSet.add(new SigSerObjConstructorDef(null, new String[] { "Blank constructor" }));

		for (int i = 0; i < definition.getNumChildren(); ++i)
		{
			XMLElement childElement = definition.getChild(i);
			// Child names match case-insensitively; children that are neither Property nor
			// Constructor are skipped here, and conversions are read from the whole element at the
			// end.
			if (childElement.getElementName().equalsIgnoreCase("Property"))
			{
				SigSerObjPropertyDef property = SigSerObjPropertyDef.readPropertyFromSource(childElement);
				propertyList.add(property);
			}
			if (childElement.getElementName().equalsIgnoreCase("Constructor"))
			{
				SigSerObjConstructorDef constructor = SigSerObjConstructorDef.readSigSerObjConstructorFromSource(childElement);
				constructorSet.add(constructor);
			}
		}
		 // set in all the properties
		SigSerObjPropertyDef[] allProperties = (SigSerObjPropertyDef[]) propertyList.toArray(new SigSerObjPropertyDef[propertyList.size()]);
		ret.setProperties(allProperties);

		// Size two means reading added no distinct constructor. Example: properties Name and Age
		// and no Constructor child give a full constructor over {"Name", "Age"}, in source order;
		// with no properties none is made.
		if (constructorSet.size() == 2 && allProperties.length > 0)
			// generate a full constructor.
		{
			String[] propNames = new String[allProperties.length];
			for (int i = 0; i < allProperties.length; ++i)
				propNames[i] = allProperties[i].getBaseName();
			SigSerObjConstructorDef fullConst = new SigSerObjConstructorDef(propNames, new String[] { "Full constructor" });
			constructorSet.add(fullConst);
		}

		ret.setConstructors((SigSerObjConstructorDef[]) constructorSet.toArray(new SigSerObjConstructorDef[constructorSet.size()]));

		ret.setConversions(SigSerConversionDef.readAllFromSource(definition));
		return ret;
	}

	/**
	 * Lazily filled cache shared by the two lookups above.
	 */
	static Class sigSerObjectBaseClass;

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Rethrows as an Error so neither caller needs a throws clause for the checked
			// exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
