/*
 * Reads an XML configuration file from rootDir/subDir/fname, parses it and keeps only the document
 * root, which every later lookup searches by child name. Missing keys come back as null rather
 * than as exceptions. The static getServiceAddr helper builds a socket address from an element's
 * optional host and port children, falling back to caller-supplied defaults.
 */
package landavio.stamr.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * loads XML configuration data from a file
 */
public class Configuration {
    private XMLElement m_configData;
    /**
     * Holds only the last path component (File.getName) of the loaded file, not the full path, and
     * is set as a side effect of getConfigData.
     */
    private String m_fileName;


    public Configuration(String rootDir,
                         String subDir, String fname)
        throws XMLSyntaxException,
               FileNotFoundException,
               IOException {
        m_configData = getConfigData(rootDir, subDir, fname);
    }

    public boolean verifyRoot(String rootName) {
        return rootName.equalsIgnoreCase(m_configData.getElementName());
    }

    public String file() {
        return m_fileName;
    }

    /**
     * Returns null both when the child is absent and when the lookup throws
     * NoSuchElementException, so callers cannot tell the two apart.
     */
    public String getConfigValue(String key) {
        try {
            XMLElement e = getConfigElement(key);
            if (e == null) {
                return null;
            }
            return e.getTrimmedData();
        } catch (NoSuchElementException ex) {
            return null;
        }
    }

    public XMLElement getConfigElement(String key) {
        try {
            return m_configData.getChild(key);
        } catch (NoSuchElementException ex) {
            return null;
        }
    }

    public XMLElement getXML() {
        return m_configData;
    }

    /**
     * Uses getOptChild, which reports absence as null instead of throwing.
     */
    public boolean configKeyExists(String key) {
        return (m_configData.getOptChild(key) != null);
    }

    private XMLElement getConfigData(String rootDir,
                                     String subDir, String fname)
        throws XMLSyntaxException,
               FileNotFoundException,
               IOException {
        String child = subDir+File.separator+fname;
        File f = new File(rootDir, child);
        m_fileName = f.getName();

        FileReader fr = new FileReader(f);
        StringBuffer buf=new StringBuffer();

        BufferedReader br = new BufferedReader(fr);

        try {
            // Each line is rejoined with '\n', so the parser sees a newline after every line,
            // including a last line that had none in the file.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                buf.append(line).append('\n');
            }
        } finally {
            // Closing in finally releases the file even when a read fails partway through.
            br.close();
            fr.close();
        }
        return XMLMessage.parse(buf.toString()).getDocumentRoot();
    }

    public static InetSocketAddress getServiceAddr(XMLElement service, String defHost, int defPort) {
        XMLElement e = service.getOptChild("host");
        String host = null;
        if (e == null) {
            host = defHost;
        } else {
            host = e.getTrimmedData();
        }
        e = service.getOptChild("port");
        int port;
        if (e == null) {
            port = defPort;
        } else {
            // A non-numeric port makes Integer.parseInt throw NumberFormatException to the caller
            // instead of returning null.
            port = Integer.parseInt(e.getTrimmedData());
        }
        // For example, with no port child and defPort 506 the port is 506, but a port child of
        // 70000 gives null.
        if ((host == null) || (port < 0) || (port > 65535)) {
            return null;
        }
        return new InetSocketAddress(host, port);
    }
    
    private static final String HOST_KEY = "host";
    private static final String PORT_KEY = "port";
}
