/*
 * Describes a jar by name, version and byte length, either read from a jar's manifest or restored
 * from XML. The static getJarInfo overloads pass bytes and files to the InputStream version, which
 * takes the version from the manifest's main attribute Implementation-Version. The class also acts
 * as its own XML factory: writeTo stores the three fields, getFactoryClassName names this class,
 * and restore rebuilds an instance through the package-private XML constructor.
 */
package landavio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializable2;
import landavio.xml.XMLSerializable2Factory;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

public class SigJarInfo implements XMLSerializable2Factory, XMLSerializable2 {
    private static final String UNKNOWN_STR = "UNKNOWN";
    public static final String JAR_NAME_AN = "JarName";
    public static final String VER_AN = "JarVer";

    private static final String LENGTH_DM = "JarLength";
    /**
     * Fields start as "UNKNOWN" and -1 until set; the XML constructor passes these starting values
     * as read defaults.
     */
    private String m_jarName = UNKNOWN_STR;
    private long m_length = -1L;
    private String m_ver = UNKNOWN_STR;

    public SigJarInfo() {}

    public SigJarInfo(String name, String ver, long length) {
        m_jarName = name;
        m_ver = ver;
        m_length = length;
    }

    public void setJarName(String jarName) {
        m_jarName = jarName;
    }

    public String getJarName() {
        return m_jarName;
    }

    public void setJarVersion(String ver) {
        m_ver = ver;
    }

    public String getJarVersion() {
        return m_ver;
    }

    public void setLength(long length) {
        m_length = length;
    }
    public long getLength() {
        return m_length;
    }

    public static SigJarInfo getJarInfo(byte[] jarBytes) {
        // The length is the array size, so a 2048-byte jar reports 2048.
        return getJarInfo(new ByteArrayInputStream(jarBytes), jarBytes.length);
    }

    public static SigJarInfo getJarInfo(File jarFile) {
        // Returns null only if opening or closing the file throws; errors while reading the jar
        // are absorbed in the stream version and give "UNKNOWN".
        try {
            FileInputStream fis = new FileInputStream(jarFile);
            SigJarInfo ret = getJarInfo(fis, jarFile.length());
            fis.close();
            return ret;
        } catch(Exception ex) {
            return null;
        }
    }

    public static SigJarInfo getJarInfo(InputStream in, long jarLength) {
        // The name is never taken from the stream, so it stays "UNKNOWN" here.
        String name = UNKNOWN_STR;
        String version = UNKNOWN_STR;
        try {
            JarInputStream jis = new JarInputStream(in);

            // A stream with no manifest or unreadable jar data throws into the empty catch,
            // leaving the version "UNKNOWN".
            Manifest m = jis.getManifest();
            Attributes a = m.getMainAttributes();

            if (a != null) {
                version = a.getValue("Implementation-Version");
                if (version == null) {
                    version = UNKNOWN_STR;
                }
            }
        } catch(Exception ignore) {
        }

        return new SigJarInfo(name, version, jarLength);
    }


    public String getFactoryClassName() {
        return this.getClass().getName();
    }
    public void writeTo(XMLElement container) {
        XMLSerialization.writeString(container, JAR_NAME_AN, m_jarName);
        XMLSerialization.writeLong(container, LENGTH_DM, m_length);
        XMLSerialization.writeString(container, VER_AN, m_ver);
    }

    SigJarInfo(XMLElement container)
        throws XMLSerializationException
    {
        m_jarName = XMLSerialization.readString(container, JAR_NAME_AN, m_jarName);
        // A missing length reads as 0, not the -1 that a no-argument instance starts with.
        m_length = XMLSerialization.readLong(container, LENGTH_DM, 0L);
        m_ver = XMLSerialization.readString(container, VER_AN, m_ver);
    }

    public XMLSerializable2 restore(XMLElement container, ClassLoader loader)
        throws XMLSerializationException
    {
        return new SigJarInfo(container);
    }
}
