package landavio.security;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import landavio.io.ASCII;
import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;

/**
 * This class is used to read and store a set of simple licenses. It can
 * read in simple license files and support operations on licenses.
 */
public class SimpleLicenseSet implements ASCII {

	private String s_str = "PLACEHOLDER_KEY0";

	/**
	 * The map that holds the contents of the license set.
	 */
	private HashMap m_map = new HashMap(0);

	/**
	 * The block cipher we use for en/decrypt operations.
	 */
	private AES m_aes;
	
	/**
	 * The constructor of this class.
	 */
	public SimpleLicenseSet() {
		byte[] key = new byte[16];
		for(int i = 0; i < 16; ++i) {
			key[i] = (byte)(s_str.charAt(16 - i - 1) - i);
		}
		m_aes = new AES(128, 128, new AESPRNG());
		m_aes.init(1, key);
	}

	/**
	 * Read in and process a license file.
	 */
	public boolean readLicense(InputStream in) {
		HashMap tmp = new HashMap();
		try {
			InputStreamReader inr = new InputStreamReader(in, "US-ASCII");
			BufferedReader reader = new BufferedReader(inr);
			StringBuffer buf = new StringBuffer();
			for(String line = reader.readLine();
					line != null; line = reader.readLine()) {
				buf.append(line);
			}
			XMLElement root = XMLMessage.parse(buf.toString())
					.getDocumentRoot();
			for(int i = 0; i < root.getNumChildren(); ++i) {
				XMLElement licenseElement = root.getChild(i);
				if(licenseElement.
						getElementName().equalsIgnoreCase("License")) {
					if(SimpleLicenseUtil.verifyLicense(licenseElement)) {
						LicenseEntry entry = new LicenseEntry(licenseElement);
						tmp.put(entry.getResourceName(), entry);
					}
				}
			}
			m_map = tmp;
		} catch(Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Process a license entry.
	 */
	private void processLicenseLine(String s, Map tmp) {
		byte[] buf = Base64.decode(s);
		LicenseEntry entry = LicenseEntry.fromBytes(m_aes.transform(buf));
		tmp.put(entry.getResourceName(), entry);
	}

	/**
	 * Get the entry.
	 */
	public LicenseEntry getEntry(String resourceName) {
		return (LicenseEntry)m_map.get(resourceName);
	}

	/**
	 * Check to see if there is an entry.
	 */
	public boolean containsEntry(String resourceName) {
		return getEntry(resourceName) != null;
	}

	/**
	 * Return an array with the resource names.
	 */
	public String[] getEntryNames() {
		return (String[])m_map.keySet()
				.toArray(new String[m_map.size()]);
	}

	/**
	 * Entry point; does nothing.
	 */
	public static void main(String[] args) throws Exception {
	}

}
