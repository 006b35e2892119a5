package landavio.util;

import landavio.xml.XMLElement;

/**
 * Holds the persisted entry array and its versioned XML form. SerMap fills the array just before
 * writing and reads it after restoring.
 */
public class SerMapBase extends landavio.sigobj.SigSerObjectBase {
	/**
	 * The version number of this class to which this code has been updated.
	 */
	private static final int SIG_VERSION = 1;
	
	/**
	 * Element name in the XML; it matches the property name declared in addToDef.
	 */
	private static final String PERSISTED_DATA = "PersistedData";

	/**
	 * The persisted array of entries for the map
	 * (this is opaque - not to be used directly)
	 */
	private SerMapEntry[] m_persistedData;
	
	/**
	 * Full constructor
	 */
	public SerMapBase(SerMapEntry[] persistedData)
	{
		setPersistedData(persistedData);
	}

	/**
	 * Copy constructor
	 */
	public SerMapBase(SerMapBase copyFromSource) {
		copyFrom(copyFromSource);
	}

	/**
	 * Blank constructor
	 */
	public SerMapBase() {
	}

	/**
	 * Gets the array of persisted entries for the map.
	 */
	public SerMapEntry[] getPersistedData()
	{
		return m_persistedData;
	}

	/**
	 * Sets the array of persisted entries for the map.
	 */
	public void setPersistedData(SerMapEntry[] persistedData)
	{
		// Stores the reference given, so copyFrom leaves both instances sharing one array.
		m_persistedData = persistedData;
	}

	/**
	 * Copy from another instance
	 */
	public void copyFrom(SerMapBase copyFromSource) {
		setPersistedData(copyFromSource.getPersistedData());
	}

	/**
	 * Gets the latest version of this type.
	 */
	public int getVersion() {
		return SIG_VERSION;
	}
	
	/**
	 * Builds the definition of this type.
	 */
	public landavio.sigobj.SigSerObjDef toSigSerObjDef()
	{
		landavio.sigobj.SigSerObjDef ret = new landavio.sigobj.SigSerObjDef();
		addToDef(ret, true);
		return ret;
	}

	/**
	 * Serializes this instance to the specified XML node.
	 */
	public void writeTo(XMLElement container) {
		// The class is looked up once and cached. The version is always recorded under the
		// SerMapBase name, even for subclasses, which matches the key restoreInPlace reads.
		landavio.sigobj.SigSerialization.setVersionInfo(
			container, (serMapBaseClass==null?(serMapBaseClass=classForName("landavio.util.SerMapBase")):serMapBaseClass).getName(), SIG_VERSION
		);
		landavio.sigobj.SigSerialization.writeObjectArray(container, PERSISTED_DATA, getPersistedData());
	}

	public landavio.sigobj.SigSerObjectBase createNewInstance() {
		return new SerMapBase();
	}

	/**
	 * Restores data from the given XML node
	 */
	public void restoreInPlace(
		XMLElement container,
		java.lang.ClassLoader loader
	) throws landavio.sigobj.SigSerializationException
	{
		int dataVer = landavio.sigobj.SigSerialization.getVersionInfo(
			container, "landavio.util.SerMapBase"
		);
		// Data written by a newer version is refused; the same or older versions are accepted.
		if (dataVer > SIG_VERSION)
		{
			throw(new landavio.sigobj.FutureVersionDataException("landavio.util.SerMapBase", SIG_VERSION, dataVer));
		}
		setPersistedData(
			(SerMapEntry[])landavio.sigobj.SigSerialization.readObjectArray(container, PERSISTED_DATA, getPersistedData())
		);
	}

	/**
	 * With isThisObject true, this also records the constructors, version and description. The
	 * PersistedData property is added in either case.
	 */
	protected void addToDef(landavio.sigobj.SigSerObjDef def, boolean isThisObject)
	{
		if (isThisObject)
		{
			landavio.jlang.MutableClass mc = new landavio.jlang.MutableClass(getClass().getName());
			def.setMC(mc);

			String[] fullPropNames = new String[] {
				"PersistedData"
			};
			String[] fullComment = new String[] {
				new String(Base64.decode("RnVsbCBjb25zdHJ1Y3Rvcg=="))
			};
			def.addConstructor(new landavio.sigobj.SigSerObjConstructorDef(fullPropNames, fullComment));

			def.addConstructor(new landavio.sigobj.SigSerObjConstructorDef(true));

			String[] blankPropNames = new String[]{};
			String[] blankComment = new String[] {
				new String(Base64.decode("QmxhbmsgY29uc3RydWN0b3I="))
			};
			def.addConstructor(new landavio.sigobj.SigSerObjConstructorDef(blankPropNames, blankComment));

			def.setVersion(SIG_VERSION);
			
			String[] classComment = new String[] {
				new String(Base64.decode("QmFzZSBjbGFzcyBmb3IgdGhlIHNlcmlhbGl6YWJsZSBtYXA="))
			};
			def.setDescription(classComment);
		}
		

		
		//
		//PersistedData property
		//

		String[] propComment = new String[] {
			new String(Base64.decode("UGVyc2lzdGVkIGFycmF5IG9mIGVudHJpZXMgZm9yIHRoZSBtYXAuICBUaGlzIHByb3BlcnR5")),
			new String(Base64.decode("c2hvdWxkIG5vdCBiZSBkaXJlY3RseSBhY2Nlc3NlZC4="))
		};
		String propDefault = null;
		landavio.sigobj.SigSerObjPropertyDef persistedProp = new landavio.sigobj.SigSerObjPropertyDef(
			new landavio.jlang.MutableClass(new landavio.jlang.MutableClass("landavio.util.SerMapEntry")),
			true, 
			-1,
			"PersistedData",
			"persistedData", // internalPropName
			"PERSISTED_DATA",
			"m_persistedData", // fieldName
			propDefault, // defaultVal
			false,
			false,
			"setPersistedData", //setterName
			"getPersistedData", // getterName
			propComment
		);
		def.addProperty(persistedProp);

	}

	/**
	 * Filled on the first writeTo; concurrent first calls each look it up and store the same
	 * Class.
	 */
	static Class serMapBaseClass;
	static Class classForName(String className)
	{
		// A missing class becomes a NoClassDefFoundError, so callers need no checked exception.
		try { return Class.forName(className); }
		catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}
}
