/*
 * Holds a root name and an array of path parts and makes them serializable through the SigSer
 * framework. writeTo stores a class version and both values in an XML element. restoreInPlace
 * reads them back and rejects data newer than SIG_VERSION, and addToDef describes the constructors
 * and the two properties to the framework. equals compares both values by content, while hashCode
 * and toString come from a cache that every setter marks stale.
 */
package landavio.io;

import java.util.Arrays;

import landavio.jlang.MutableClass;
import landavio.sigobj.FutureVersionDataException;
import landavio.sigobj.SigSerObjConstructorDef;
import landavio.sigobj.SigSerObjDef;
import landavio.sigobj.SigSerObjPropertyDef;
import landavio.sigobj.SigSerObjectBase;
import landavio.sigobj.SigSerialization;
import landavio.sigobj.SigSerializationException;
import landavio.util.Base64;
import landavio.xml.XMLElement;

public class SymbolicFileBase extends SigSerObjectBase {

    /**
     * Written alongside the data; restoreInPlace throws FutureVersionDataException for any higher
     * stored version, for example a stored 2 against 1.
     */
    private static final int SIG_VERSION = 1;

    private static final String PATH = "Path";
    private static final String ROOT = "Root";

    private String[] m_path;
    private String m_root;

    /**
     * Goes through the setters so the identity cache is marked stale; the array reference is
     * stored as given.
     */
    public SymbolicFileBase(String[] path, String root) {
        setPath(path);
        setRoot(root);
    }

    public SymbolicFileBase(SymbolicFileBase copyFromSource) {
        copyFrom(copyFromSource);
    }

    public SymbolicFileBase() {
    }

    public String[] getPath() {
        return m_path;
    }

    public void setPath(String[] path) {
        _flushIdentityCache();
        m_path = path;
    }

    public String getRoot() {
        return m_root;
    }

    public void setRoot(String root) {
        _flushIdentityCache();
        m_root = root;
    }

    public void copyFrom(SymbolicFileBase copyFromSource) {
        setPath(copyFromSource.getPath());
        setRoot(copyFromSource.getRoot());
    }

    public int getVersion() {
        return SymbolicFileBase.SIG_VERSION;
    }
    
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        // Any object that is not a SymbolicFileBase causes ClassCastException and yields false.
        // Paths match when both are null or Arrays.equals holds, and roots match when both are
        // null or String.equals holds.
        try {
            SymbolicFileBase other = (SymbolicFileBase)obj;
            return
                (getPath() == null ? other.getPath() == null :
                 (other.getPath() == null ? false : Arrays.equals(getPath(), other.getPath()))) &&
                (getRoot() == null ? other.getRoot() == null :
                 (other.getRoot() == null ? false : getRoot().equals(other.getRoot())));
            
        } catch (ClassCastException ignore) { 
            return false;
        }
    }
    
    public String toString() {
        _ensureIdentityCache();
        return _m_asString; 
    }
    
    public int hashCode() {
        // Computed on first use and again after any setter. It stays consistent with equals
        // because content-equal paths and roots give equal hashes.
        _ensureIdentityCache();
        return _m_hc;
    }
    
    public SigSerObjDef toSigSerObjDef() {
        SigSerObjDef ret = new SigSerObjDef();
        addToDef(ret, true);
        return ret;
    }

    public void writeTo(XMLElement container) {
        
        // The class object is looked up by name only once and kept in a static field. Its name is
        // the key for the stored version, the same name restoreInPlace reads.
        SigSerialization.setVersionInfo(container, 
                                        (symbolicFileBaseClass == null ? (symbolicFileBaseClass = classForName("landavio.io.SymbolicFileBase")) : symbolicFileBaseClass).getName(), 
                                        SIG_VERSION);
        
        SigSerialization.writeStringArray(container,PATH,getPath());
        SigSerialization.writeString(container,ROOT,getRoot());
    }

    
    public SigSerObjectBase createNewInstance() {
        return new SymbolicFileBase();
    }

    
    public void restoreInPlace(XMLElement container, ClassLoader loader) 
        throws SigSerializationException {
        
        int dataVer = SigSerialization.getVersionInfo(container, "landavio.io.SymbolicFileBase");
        if (dataVer > SIG_VERSION) {
            throw new FutureVersionDataException("landavio.io.SymbolicFileBase",
                                                 SIG_VERSION, 
                                                 dataVer);
        }
        
        // Each read is given the current value, and the result passes through the setter so the
        // identity cache is invalidated.
        setPath(SigSerialization.readStringArray(container,PATH,getPath()));
        setRoot(SigSerialization.readString(container,ROOT,getRoot()));
    }
    
    
    /**
     * When isThisObject is true, the class, its three constructors, the version and the
     * description are also added; the two property definitions are added in every case.
     */
    protected void addToDef(SigSerObjDef def, boolean isThisObject) {

        if (isThisObject) { 
            MutableClass mc = new MutableClass(getClass().getName());
            def.setMC(mc);
            
            String[] constPropNames0 =  { PATH, ROOT };
            // The description texts are stored Base64-encoded and decoded at run time using the
            // platform default charset.
            String[] constComment0 = { new String(Base64.decode("RnVsbCBjb25zdHJ1Y3Rvcg==")) };
            def.addConstructor(new SigSerObjConstructorDef(constPropNames0, constComment0));

            def.addConstructor(new SigSerObjConstructorDef(true));

            String[] constPropNames2 = new String[0];
            String[] constComment2 = { new String(Base64.decode("QmxhbmsgY29uc3RydWN0b3I=")) };
            def.addConstructor(new SigSerObjConstructorDef(constPropNames2, constComment2));

            // version and class comment
            def.setVersion(SIG_VERSION);
            String[] classComment = {
                new String(Base64.decode("QmFzZSBjbGFzcyBmb3IgdGhlIFN5bWJvbGljRmlsZSBjbGFzcy4=")),
                new String(Base64.decode("VGhlIFN5bWJvbGljRmlsZSBjbGFzcyBoYXMgYmVlbiBpbiB1c2UgZm9yIHNvbWUgdGltZSw=")),
                new String(Base64.decode("YW5kIHdoaWxlIGNvbnZlcnRpbmcgdG8gdGhlIG5ldyBTaWdTZXJPYmplY3QgYXBwcm9hY2g=")),
                new String(Base64.decode("d2UgaGF2ZSB0byBpbnNlcnQgdGhpcyBiYXNlIGNsYXNzIChnZW5lcmF0ZWQgYnk=")),
                new String(Base64.decode("aGFuZCk=")),
            };
            def.setDescription(classComment);
        }
        
        // all I'm adding is properties.

        // PATH property
        String[] propComment0 = {
            new String(Base64.decode("VGhlIHBhdGggY29tcG9uZW50cyBvZiB0aGlzIFN5bWJvbGljIEZpbGU="))
        };
        String        propDefault0      = null;
        // Path is declared with a String type wrapped in a second MutableClass, while Root uses a
        // plain String; each property also names its field, setter and getter.
        SigSerObjPropertyDef prop0             = new SigSerObjPropertyDef( 
            new MutableClass(new MutableClass("java.lang.String")), true, 7,
            PATH, "path", "PATH", "m_path", 
            propDefault0, true, true, "setPath", "getPath", 
            propComment0);
        def.addProperty(prop0);


        // ROOT property
        String[] propComment1 = {
            new String(Base64.decode("VGhlIG5hbWUgb2YgdGhlIHJvb3Qgb2YgdGhpcyBzeW1ib2xpYyBmaWxl"))
        };
        String        propDefault1      = null;
        SigSerObjPropertyDef prop1             = new SigSerObjPropertyDef( 
            new MutableClass("java.lang.String"), false, 7,
            ROOT, "root", "ROOT", "m_root", 
            propDefault1, true, true, "setRoot", "getRoot", 
            propComment1);
        def.addProperty(prop1);
    }
    
    
    // =================== internals =======================

    private int _m_hc;
    private String _m_asString;
    /**
     * False after construction and after each setter; _ensureIdentityCache recomputes both cached
     * values and sets it.
     */
    private boolean _m_isIdentityCacheValid;

    
    private void _ensureIdentityCache() {
        if (_m_isIdentityCacheValid) {
            return;
        }
        
        // Sum of the path's content hash and the root's hash, with 0 for a null part, so objects
        // that are equal give equal values.
        _m_hc = (getPath() == null ? 0 : Arrays.hashCode(getPath())) +
            (getRoot() == null ? 0 : getRoot().hashCode());
        
        // The path array joins the string by its default Object string form, followed by a colon
        // and the root.
        _m_asString = "" + getPath() + ":" + getRoot();
        _m_isIdentityCacheValid = true;
    }
    
    private void _flushIdentityCache() {
        _m_isIdentityCacheValid = false;
    }
    
    static Class symbolicFileBaseClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * checked exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
