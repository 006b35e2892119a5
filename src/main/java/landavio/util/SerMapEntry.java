package landavio.util;

import landavio.jlang.MutableClass;
import landavio.sigobj.FutureVersionDataException;
import landavio.sigobj.SigSerObjConstructorDef;
import landavio.sigobj.SigSerObjDef;
import landavio.sigobj.SigSerObjPropertyDef;
import landavio.sigobj.SigSerObject;
import landavio.sigobj.SigSerObjectBase;
import landavio.sigobj.SigSerialization;
import landavio.sigobj.SigSerializationException;
import landavio.xml.XMLElement;

/**
 * Class used internally by the <i>SerMap</i> hashmap class
 * to associate a key with an Object.  It is a specialized little
 * class which users should not use directly (it is only
 * public for serialization).
 *
 */
public class SerMapEntry extends SigSerObjectBase 
{
	/**
	 * Serialization version written by writeTo and checked by restoreInPlace. Data carrying a
	 * higher number is rejected with FutureVersionDataException, so raising this makes older
	 * readers refuse new data.
	 */
	private static final int  SIG_VERSION   = 1;
	/**
	 * These names are the keys in the XML form. Renaming one means data written earlier no longer
	 * supplies that property when restored.
	 */
	private static final String KEY_AS_STRING = "KeyAsString";
	private static final String KEY_AS_OBJECT = "KeyAsObject";
	private static final String KEY_STRING = "KeyString";
	private static final String VAL_AS_STRING = "ValAsString";
	private static final String VAL_AS_OBJECT = "ValAsObject";
	private static final String VAL_STRING = "ValString";
	/**
	 *If the property <i>KeyString</i> is <code>true</code>, then this
	 * is the value of the key represented as a <code>String</code>.
	 *
	 */
	private String m_keyAsString;
	/**
	 *If the property <i>KeyString</i> is <code>false</code>, then this
	 * is the value of the key represented as an object of type <i>SigSerObject</i>, 
	 * that is,
	 * an object which can serialized to an XML file.
	 */
	private SigSerObject m_keyAsObject;
	/**
	 *If <code>true</code>, then this
	 * objects key is a String.  If <code>false</code>, the key is a 
	 * <code>SigSerObject</code>.
	 */
	private boolean m_keyString;
	/**
	 *If the property <i>ValString</i> is <code>true</code>, then this
	 * is the value of the value represented as a <code>String</code>.
	 */
	private String m_valAsString;
	/**
	 *If the property <i>ValString</i> is <code>false</code>, then this
	 * is the value of the value represented as an object of type <i>SigSerObject</i>, 
	 * that is,
	 * an object which can serialized to an XML file.
	 */
	private SigSerObject m_valAsObject;
	/**
	 *If <code>true</code>, then this
	 * objects value is a String.  If <code>false</code>, the value is a 
	 * <code>SigSerObject</code>.
	 */
	private boolean m_valString;
	/**
	 *Creates an SerMapEntry object with all parameters specified.
	 * @param keyAsString the value of property <i>KeyAsString</i>.
	 * @param keyAsObject the value of property <i>KeyAsObject</i>.
	 * @param keyString the value of property <i>KeyString</i>.
	 * @param valAsString the value of property <i>ValAsString</i>.
	 * @param valAsObject the value of property <i>ValAsObject</i>.
	 * @param valString the value of property <i>ValString</i>.
	 */
	public SerMapEntry(String keyAsString,SigSerObject keyAsObject,boolean keyString,String valAsString,SigSerObject valAsObject,boolean valString)
	{
		// Both forms of the key and of the value are stored as given. Only the KeyString and
		// ValString flags say which form of each is meant.
		setKeyAsString(keyAsString);
		setKeyAsObject(keyAsObject);
		setKeyString(keyString);
		setValAsString(valAsString);
		setValAsObject(valAsObject);
		setValString(valString);
	}
	/**
	 *Copy constructor.
	 * @param copyFromSource the object to copy from.
	 */
	public SerMapEntry(SerMapEntry copyFromSource)
	{
		// Shares the source's key and value objects; see copyFrom.
		copyFrom(copyFromSource);
	}
	/**
	 *Default constructor.
	 */
	public SerMapEntry()
	{
		//nothing to construct
	}
	/**
	 *Gets the value of the property <i>KeyAsString</i>.
	 * @return the current value of <i>KeyAsString</i>.
	 */
	public String getKeyAsString()
	{
		return m_keyAsString;
	}
	/**
	 *Sets the value of the property <i>KeyAsString</i>.
	 * @param keyAsString the new value for <i>KeyAsString</i>.
	 */
	public void setKeyAsString(String keyAsString)
	{
		m_keyAsString = keyAsString;
	}
	/**
	 *Gets the value of the property <i>KeyAsObject</i>.
	 * @return the current value of <i>KeyAsObject</i>.
	 */
	public SigSerObject getKeyAsObject()
	{
		return m_keyAsObject;
	}
	/**
	 *Sets the value of the property <i>KeyAsObject</i>.
	 * @param keyAsObject the new value for <i>KeyAsObject</i>.
	 */
	public void setKeyAsObject(SigSerObject keyAsObject)
	{
		m_keyAsObject = keyAsObject;
	}
	/**
	 *Gets the value of the property <i>KeyString</i>.
	 * @return the current value of <i>KeyString</i>.
	 */
	public boolean isKeyString()
	{
		return m_keyString;
	}
	/**
	 *Sets the value of the property <i>KeyString</i>.
	 * @param keyString the new value for <i>KeyString</i>.
	 */
	public void setKeyString(boolean keyString)
	{
		m_keyString = keyString;
	}
	/**
	 *Gets the value of the property <i>ValAsString</i>.
	 * @return the current value of <i>ValAsString</i>.
	 */
	public String getValAsString()
	{
		return m_valAsString;
	}
	/**
	 *Sets the value of the property <i>ValAsString</i>.
	 * @param valAsString the new value for <i>ValAsString</i>.
	 */
	public void setValAsString(String valAsString)
	{
		m_valAsString = valAsString;
	}
	/**
	 *Gets the value of the property <i>ValAsObject</i>.
	 * @return the current value of <i>ValAsObject</i>.
	 */
	public SigSerObject getValAsObject()
	{
		return m_valAsObject;
	}
	/**
	 *Sets the value of the property <i>ValAsObject</i>.
	 * @param valAsObject the new value for <i>ValAsObject</i>.
	 */
	public void setValAsObject(SigSerObject valAsObject)
	{
		m_valAsObject = valAsObject;
	}
	/**
	 *Gets the value of the property <i>ValString</i>.
	 * @return the current value of <i>ValString</i>.
	 */
	public boolean isValString()
	{
		return m_valString;
	}
	/**
	 *Sets the value of the property <i>ValString</i>.
	 * @param valString the new value for <i>ValString</i>.
	 */
	public void setValString(boolean valString)
	{
		m_valString = valString;
	}
	/**
	 *Copies properties from an SerMapEntry object to this object.
	 * @param copyFromSource the object to copy from.
	 */
	public void copyFrom(SerMapEntry copyFromSource)
	{
		// Shallow copy: the SigSerObject key and value become the same instances as in the source.
		// A null source throws NullPointerException.
		setKeyAsString(copyFromSource.getKeyAsString());
		setKeyAsObject(copyFromSource.getKeyAsObject());
		setKeyString(copyFromSource.isKeyString());
		setValAsString(copyFromSource.getValAsString());
		setValAsObject(copyFromSource.getValAsObject());
		setValString(copyFromSource.isValString());
	}
	/**
	 *Returns the serialization version of the object.
	 * @return the serialization version of this object.
	 */
	public int getVersion()
	{
		return SIG_VERSION;
	}
	/**
	 *Generates a SigSerObjDef object describing this class and
	 * its properties.
	 * @return an instance of the SigSerObjDef class populated
	 *with the definition of this object.
	 */
	public SigSerObjDef toSigSerObjDef() 
	{
		SigSerObjDef ret = new SigSerObjDef();
		// Passing true adds the class, constructor and version information as well as the
		// properties.
		addToDef(ret,true);
		return ret;
	}
	/**
	 *Writes the properties of the object to the given XMLElement.
	 * Note, this method will also call the <i>setVersionInfo</i> callback
	 * to mark the version and class information correctly for this
	 * object.
	 *
	 * @param container The XMLElement container where the properties
	 *will be added.
	 */
	public void writeTo(XMLElement container)
	{
		// The Class is looked up on first use and cached in serMapEntryClass. The class name
		// written here is the same literal that restoreInPlace passes to getVersionInfo.
		SigSerialization.setVersionInfo(container,((serMapEntryClass == null ?(serMapEntryClass=classForName("landavio.util.SerMapEntry")):serMapEntryClass)).getName(),SIG_VERSION);
		// Both the string and the object form are written whatever the flags say. The properties
		// are written in the order restoreInPlace reads them.
		SigSerialization.writeString(container,KEY_AS_STRING,getKeyAsString());
		SigSerialization.writeObject(container,KEY_AS_OBJECT,getKeyAsObject());
		SigSerialization.writeBoolean(container,KEY_STRING,isKeyString());
		SigSerialization.writeString(container,VAL_AS_STRING,getValAsString());
		SigSerialization.writeObject(container,VAL_AS_OBJECT,getValAsObject());
		SigSerialization.writeBoolean(container,VAL_STRING,isValString());
	}
	/**
	 *Creates a new instance of this object (blank).  
	 * @return a blank instance of this object.
	 */
	public SigSerObjectBase createNewInstance()
	{
		return new SerMapEntry();
	}
	/**
	 *Restores the properties of this object, using the properties
	 * stored in the XMLElement.
	 * @param container the XMLElement that holds the properties
	 *for restoration.
	 * @param loader a ClassLoader that can be used for loading resources.
	 */
	public void restoreInPlace(XMLElement container,ClassLoader loader) throws SigSerializationException 
	{
		// Versions up to SIG_VERSION are read. Only data from a newer version is rejected.
		int dataVer = SigSerialization.getVersionInfo(container,"landavio.util.SerMapEntry");
		//Check that we know about this version....
		if (dataVer > SIG_VERSION)
		throw new FutureVersionDataException("landavio.util.SerMapEntry",SIG_VERSION,dataVer);
		// Each read passes the current value as its default. Restoring into a blank instance from
		// createNewInstance therefore starts from null and false.
		setKeyAsString(SigSerialization.readString(container,KEY_AS_STRING,getKeyAsString()));
		setKeyAsObject(SigSerialization.readObject(container,KEY_AS_OBJECT,getKeyAsObject()));
		setKeyString(SigSerialization.readBoolean(container,KEY_STRING,isKeyString()));
		setValAsString(SigSerialization.readString(container,VAL_AS_STRING,getValAsString()));
		setValAsObject(SigSerialization.readObject(container,VAL_AS_OBJECT,getValAsObject()));
		setValString(SigSerialization.readBoolean(container,VAL_STRING,isValString()));
	}
	/**
	 *Internal Utility method for adding the this object definition 
	 * to the given SigSerObjDef instance.
	 *@param def The definition to populate.
	 *@param isThisObject should be false if this method is being called
	 * by the superclass.  Set to true if this is for the object being defined.
	 */
	protected void addToDef(SigSerObjDef def,boolean isThisObject)
	{
		//If this is the object being defined, add class info 
		if (isThisObject)
		{
			// Uses getClass() rather than a literal, so a subclass calling with true records its
			// own class name.
			MutableClass mc = new MutableClass(this.getClass().getName());
			def.setMC(mc);
			// add the non-blank constructor...
			String[] constPropNames0 = { 
				KEY_AS_STRING ,
				KEY_AS_OBJECT ,
				KEY_STRING ,
				VAL_AS_STRING ,
				VAL_AS_OBJECT ,
				VAL_STRING 
			};
			String[] constComment0 = { new String(Base64.decode("RnVsbCBjb25zdHJ1Y3Rvcg==")) };
			def.addConstructor( new SigSerObjConstructorDef(constPropNames0,constComment0));
			// add the copy constructor...
			def.addConstructor(new SigSerObjConstructorDef(true));
			// add the blank constructor...
			String[] constPropNames2 = { };
			String[] constComment2 = { new String(Base64.decode("QmxhbmsgY29uc3RydWN0b3I=")) };
			def.addConstructor( new SigSerObjConstructorDef(constPropNames2,constComment2));
			// The definition's version is kept equal to the one writeTo writes.
			def.setVersion(SIG_VERSION);
			String[] classComment = { new String(Base64.decode("Q2xhc3MgdXNlZCBpbnRlcm5hbHkgYnkgdGhlIFNlck1hcCBjbGFzcyB0byBhc3NvY2lhdGU=")), new String(Base64.decode("YSBrZXkgd2l0aCBhbiBPYmplY3QuICBJdCBpcyBhIHNwZWNpYWxpemVkIGxpdHRsZQ==")), new String(Base64.decode("Y2xhc3Mgd2hpY2ggdXNlcnMgc2hvdWxkIG5vdCB1c2UgZGlyZWN0bHkgKGl0IGlzIG9ubHk=")), new String(Base64.decode("cHVibGljIGZvciBzZXJpYWxpemF0aW9uKS4=")) };
			def.setDescription(classComment);
		}
		//Define each property...
		String[] propComment;
		String     propDefault;
		SigSerObjPropertyDef prop;
		// Each property definition repeats this class's names: the XML key constant, the property
		// name, the constant's name, the field, the setter and the getter. Renaming any of these
		// in the code must be mirrored here.
		propComment = new String[] { new String(Base64.decode("SWYgdGhlIHByb3BlcnR5IEtleVN0cmluZyBpcyB0cnVlLCB0aGVuIHRoaXM=")), new String(Base64.decode("aXMgdGhlIHZhbHVlIG9mIHRoZSBrZXkgYXMgYSBTdHJpbmc=")) };
		propDefault = null;
		prop = new SigSerObjPropertyDef(
		new MutableClass("java.lang.String"),
		false,
		7,
		KEY_AS_STRING,
		"keyAsString",
"KEY_AS_STRING",
		"m_keyAsString",
		propDefault,
		false,
		false,
		"setKeyAsString",
		"getKeyAsString",
		propComment
		);
		def.addProperty(prop);
		propComment = new String[] { new String(Base64.decode("SWYgdGhlIHByb3BlcnR5IEtleVN0cmluZyBpcyBmYWxzZSwgdGhlbiB0aGlz")), new String(Base64.decode("aXMgdGhlIHZhbHVlIG9mIHRoZSBrZXkgYXMgYSBTaWdTZXJPYmplY3Q=")) };
		propDefault = null;
		prop = new SigSerObjPropertyDef(
		new MutableClass("landavio.sigobj.SigSerObject"),
		false,
		-1,
		KEY_AS_OBJECT,
		"keyAsObject",
"KEY_AS_OBJECT",
		"m_keyAsObject",
		propDefault,
		false,
		false,
		"setKeyAsObject",
		"getKeyAsObject",
		propComment
		);
		def.addProperty(prop);
		propComment = new String[] { new String(Base64.decode("SWYgdHJ1ZSwgdGhlIGtleSBpcyBhIFN0cmluZw==")) };
		propDefault = null;
		prop = new SigSerObjPropertyDef(
		MutableClass.BOOLEAN,
		false,
		6,
		KEY_STRING,
		"keyString",
"KEY_STRING",
		"m_keyString",
		propDefault,
		false,
		false,
		"setKeyString",
		"isKeyString",
		propComment
		);
		def.addProperty(prop);
		propComment = new String[] { new String(Base64.decode("SWYgdGhlIHByb3BlcnR5IFZhbFN0cmluZyBpcyB0cnVlLCB0aGVuIHRoaXM=")), new String(Base64.decode("aXMgdGhlIHZhbHVlIG9mIHRoZSB2YWx1ZSBhcyBhIFN0cmluZw==")) };
		propDefault = null;
		prop = new SigSerObjPropertyDef(
		new MutableClass("java.lang.String"),
		false,
		7,
		VAL_AS_STRING,
		"valAsString",
"VAL_AS_STRING",
		"m_valAsString",
		propDefault,
		false,
		false,
		"setValAsString",
		"getValAsString",
		propComment
		);
		def.addProperty(prop);
		propComment = new String[] { new String(Base64.decode("SWYgdGhlIHByb3BlcnR5IFZhbFN0cmluZyBpcyBmYWxzZSwgdGhlbiB0aGlz")), new String(Base64.decode("aXMgdGhlIHZhbHVlIG9mIHRoZSB2YWx1ZSBhcyBhIFNpZ1Nlck9iamVjdA==")) };
		propDefault = null;
		prop = new SigSerObjPropertyDef(
		new MutableClass("landavio.sigobj.SigSerObject"),
		false,
		-1,
		VAL_AS_OBJECT,
		"valAsObject",
"VAL_AS_OBJECT",
		"m_valAsObject",
		propDefault,
		false,
		false,
		"setValAsObject",
		"getValAsObject",
		propComment
		);
		def.addProperty(prop);
		propComment = new String[] { new String(Base64.decode("SWYgdHJ1ZSwgdGhlIHZhbHVlIGlzIGEgU3RyaW5n")) };
		propDefault = null;
		prop = new SigSerObjPropertyDef(
		MutableClass.BOOLEAN,
		false,
		6,
		VAL_STRING,
		"valString",
"VAL_STRING",
		"m_valString",
		propDefault,
		false,
		false,
		"setValString",
		"isValString",
		propComment
		);
		def.addProperty(prop);
	}
	
	
	
	/**
	 * Cache for writeTo. It is filled lazily without locking; a race between threads only repeats
	 * the same lookup.
	 */
	private transient static Class serMapEntryClass;
/**
 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping only
 * the message.
 */
static Class classForName(String className)
{
try
{
return Class.forName(className);
}
catch (ClassNotFoundException e)
{
throw new NoClassDefFoundError(e.getMessage());
}
}

}
