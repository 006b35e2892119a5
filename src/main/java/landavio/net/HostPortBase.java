/*
 * Host/port value object that can be serialized through the SigSerObjectBase framework. Setters
 * clear a cached hash code and string form, which are rebuilt lazily on the next hashCode or
 * toString call. Equality ignores host case and treats two null hosts as equal. writeTo and
 * restoreInPlace move the two values to and from an XMLElement under version 1 and reject newer
 * data. addToDef describes the constructors and properties to that framework.
 */
package landavio.net;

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

public class HostPortBase extends SigSerObjectBase
{
    private static final int SIG_VERSION = 1;

    private static final String HOST = "Host";
    private static final String PORT = "Port";
    /**
     * Starting values, which only the no-argument constructor leaves in place.
     */
    private String m_host = "127.0.0.7";
    private int m_port = 4242;

    /**
     * Cached identity values; they are valid only while _m_isIdentityCacheValid is true.
     */
    private int _m_hc;
    private String _m_asString;
    private boolean _m_isIdentityCacheValid;

    /**
     * Goes through the setters so the identity cache is flagged invalid from the start.
     */
    public HostPortBase(String host, int port)
    {
        setHost(host);
        setPort(port);
    }

    public HostPortBase(HostPortBase copyFromSource)
    {
        copyFrom(copyFromSource);
    }

    public HostPortBase()
    {
    }

    public String getHost()
    {
        return m_host;
    }

    public void setHost(String host)
    {
        // The cache must be invalidated before the value changes, or hashCode and toString would
        // report the old host.
        _flushIdentityCache();
        m_host = host;
    }

    public int getPort()
    {
        return m_port;
    }

    public void setPort(int port)
    {
        _flushIdentityCache();
        m_port = port;
    }

    /**
     * Copies all fields from the specified HostPortBase.
     * @param copyFromSource HostPortBase
     */
    public void copyFrom(HostPortBase copyFromSource)
    {
        setHost(copyFromSource.getHost());
        setPort(copyFromSource.getPort());
    }

    public int getVersion()
    {
        return SIG_VERSION;
    }

    /**
     * Hosts compare without regard to case, so "Example.com":80 equals "example.com":80. A
     * non-HostPortBase argument fails the cast and yields false.
     */
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        try
        {
            HostPortBase other = (HostPortBase) obj;
            return (getHost() == null ? (other.getHost() == null) :
                    (other.getHost() == null ? false :
                     getHost().equalsIgnoreCase(other.getHost()))) &&
                    getPort() == other.getPort();
        }
        catch (ClassCastException cce)
        {
            return false;
        }
    }

    public String toString()
    {
        _ensureIdentityCache();
        return _m_asString;
    }

    /**
     * The lowercased host's hash plus the port keeps hosts that differ only in case on the same
     * hash. A null host counts as 0, so null with port 4242 hashes to 4242.
     */
    public int hashCode()
    {
        _ensureIdentityCache();
        return _m_hc;
    }

    // Serialize/deserialize support
    public SigSerObjDef toSigSerObjDef()
    {
        SigSerObjDef ret = new SigSerObjDef();

        // true adds the class-level information as well as the two property definitions.
        addToDef(ret, true);

        return ret;
    }

    public void writeTo(XMLElement container)
    {
        // Resolves the HostPortBase Class once and keeps it in hostPortBaseClass. The version tag
        // is therefore always written under the base class name, even for a HostPort.
        SigSerialization.setVersionInfo(
                container,
                (hostPortBaseClass == null ? (hostPortBaseClass =
                classForName("landavio.net.HostPortBase"))
                : hostPortBaseClass).getName(), SIG_VERSION);
        SigSerialization.writeString(container, HOST, getHost());
        SigSerialization.writeInt(container, PORT, getPort());
    }

    public SigSerObjectBase createNewInstance()
    {
        return new HostPortBase();
    }

    public void restoreInPlace(XMLElement container, ClassLoader loader)
        throws SigSerializationException
    {
        // Data written by a higher version is refused instead of being read partly.
        int dataVer = SigSerialization.getVersionInfo(container,
                                                      "landavio.net.HostPortBase");
        if (dataVer > SIG_VERSION)
        {
            throw new FutureVersionDataException("landavio.net.HostPortBase",
                                                 SIG_VERSION, dataVer);
        }
        // Restores through the setters so the identity cache is invalidated.
        setHost(SigSerialization.readString(container, HOST, getHost()));
        setPort(SigSerialization.readInt(container, PORT, getPort()));
    }

    /**
     * The class-level part runs only when isThisObject is true. It records the runtime class name,
     * so a HostPort reports its own name, and adds three constructor definitions, the version and
     * a description. The host and port property definitions are added in every case.
     */
    protected void addToDef(SigSerObjDef def, boolean isThisObject)
    {
        if (isThisObject)
        {
            MutableClass mc = new MutableClass(this.getClass().getName());
            def.setMC(mc);

            String[] constPropNames0 =
            {
                HOST, PORT
            };
            String[] constComment0 =
            {
                new String(Base64.decode("RnVsbCBjb25zdHJ1Y3Rvcg=="))
            };
            def.addConstructor(new SigSerObjConstructorDef(constPropNames0,
                constComment0));
            // This constructor definition takes a boolean flag instead of property names.
            def.addConstructor(new SigSerObjConstructorDef(true));

            String[] constPropNames2 = new String[0];
            String[] constComment2 =
            {
                new String(Base64.decode("QmxhbmsgY29uc3RydWN0b3I="))
            };
            def.addConstructor(new SigSerObjConstructorDef(constPropNames2,
                constComment2));

            def.setVersion(SIG_VERSION);

            String[] classComment =
            {
                new String(Base64.decode("QmFzZSBjbGFzcyBmb3IgdGhlIEhvc3RQb3J0IGNsYXNzLg==")),
                new String(Base64.decode("VGhlIEhvc3RQb3J0IGNsYXNzIGhhcyBiZWVuIGluIHVzZSBmb3Igc29tZSB0aW1lLA==")),
                new String(Base64.decode("YW5kIHdoaWxlIGNvbnZlcnRpbmcgdG8gdGhlIG5ldyBTaWdTZXJPYmplY3QgYXBwcm9hY2g=")),
                new String(Base64.decode("d2UgaGF2ZSB0byBpbnNlcnQgdGhpcyBiYXNlIGNsYXNzIChnZW5lcmF0ZWQgYnk=")),
                new String(Base64.decode("aGFuZCk="))
            };
            def.setDescription(classComment);
        }

        String[] propComment0 =
        {
            new String(Base64.decode("VGhlIEhvc3QgcmVwcmVzZW50ZWQgYnkgdGhpcyBPYmplY3Q="))
        };
        String propDefault0 = new String(Base64.decode(
                "IjEyNy4wLjAuNyI="));
        // Describes the String host property: its key, field name, setter, getter and default
        // text.
        SigSerObjPropertyDef prop0 = new SigSerObjPropertyDef(
        new MutableClass("java.lang.String"),
            false,
            7,
            HOST,
            "host",
            "HOST",
            "m_host",
            propDefault0,
            true,
            false,
            "setHost",
            "getHost",
            propComment0);

        def.addProperty(prop0);

        String[] propComment1 =
        {
            new String(Base64.decode("VGhlIFBvcnQgcmVwcmVzZW50ZWQgYnkgdGhpcyBPYmplY3Q="))
        };
        String propDefault1 = new String(Base64.decode("NDI0Mg=="));
        // Describes the int port property in the same form as the host property.
        SigSerObjPropertyDef prop1 = new SigSerObjPropertyDef(
        MutableClass.INT,
            false,
            2,
            PORT,
            "port",
            "PORT",
            "m_port",
            propDefault1,
            true,
            false,
            "setPort",
            "getPort",
            propComment1);

        def.addProperty(prop1);
    }

            //----------BEGIN------private methods to support identity contract

    /**
     * Computes cache values for hashCode and toString if they are not currently valid.
     */
    private void _ensureIdentityCache()
    {
        // Reuses cached values until a setter clears the flag.
        if (_m_isIdentityCacheValid)
        {
            return;
        }

         // Lowercasing uses a fixed English locale so the hash does not change with the JVM's
         // default locale.
         _m_hc = (getHost() == null ? 0 : getHost().toLowerCase(java.util.Locale.ENGLISH).hashCode()) + getPort();
         _m_asString = "" + getHost() + ":" + getPort();
         _m_isIdentityCacheValid = true;
    }

    /**
     * Flushes cache values for common identity contract interfaces.
     */
    private void _flushIdentityCache()
    {
        _m_isIdentityCacheValid = false;
    }

    //----------END------private methods to support identity contract

     static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Filled lazily by writeTo; it stays null until the first write.
     */
    static Class hostPortBaseClass;
}
