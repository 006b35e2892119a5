package landavio.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import landavio.util.MappedFiles;
import landavio.xml.XPath;

/**
 * A utility class used to provide an interface to signed and verified zip
 * archives.
 */
public class SignedZipFile {

	/**
	 * The id of the current version of this file.
	 */
	private static final String m_rcsid = "@(#)" +
			"$Id: //depot/common/security/main/src/java/landavio/security/SignedZipFile.java#1 $";

	/**
	 * Stream to write the output zip file to.
	 */
	private ZipOutputStream m_zipout;

	/**
	 * For loaded files, this is a reference to the signature data.
	 */
	private String m_signature;

	/**
	 * All the digests for the entries in this zip file.
	 */
	private Hashtable m_digests = new Hashtable();

	/**
	 * The contents of this zip file.
	 */
	private Hashtable m_contents = new Hashtable();

	/**
	 * Create a zip file at the specified location.
	 */
	public static SignedZipFile create(String outputFile) throws IOException {
		return new SignedZipFile(new FileOutputStream(outputFile));
	}

	/**
	 * Create a zip file to the specified stream.
	 */
	public static SignedZipFile create(OutputStream outputFile)
			throws IOException {
		return new SignedZipFile(outputFile);
	}

	/**
	 * Load a zip file from the specified location.
	 */
	public static SignedZipFile load(String inputFile) throws IOException {
		return new SignedZipFile(new FileInputStream(inputFile));
	}

	/**
	 * Load a zip file from the specified stream.
	 */
	public static SignedZipFile load(InputStream inputFile)
			throws IOException {
		return new SignedZipFile(inputFile);
	}

	/**
	 * Add an entry to the archive from another file.
	 */
	public void addEntry(String entryName, String inputfileName)
			throws IOException {
		(new File(inputfileName)).lastModified();
		addEntry(entryName, MappedFiles.mapReadOnly(inputfileName));
	}

	/**
	 * Add an entry to the archive from a buffer.
	 */
	public void addEntry(String entryName, ByteBuffer data)
			throws IOException {
		byte[] buf = new byte[data.limit()];
		data.get(buf);
		addEntry(entryName, buf);
	}

	/**
	 * Add an entry to the archive from a byte array.
	 */
	public void addEntry(String entryName, byte[] data) {
		m_contents.put(entryName, data);
		m_digests.put(entryName, SHA1.hash(data));
	}

	/**
	 * Return the content of the specified entry.
	 */
	public byte[] getEntry(String entryName) {
		return (byte[])m_contents.get(entryName);
	}

	/**
	 * Write the entries with a signature to the zip stream.
	 * <b>Once this is called, <em>you're done with the zip file</em></b>.
	 */
	public void sign(PrivateKey key, Random rng) throws IOException {
		if(m_zipout == null) {
			throw new IllegalStateException();
		} else {
			m_signature = XMLSignature.sign(m_digests, key, rng);
			m_contents.put("signature.xml", m_signature.getBytes());
			for(Enumeration files = m_contents.keys();
					files.hasMoreElements(); ) {
				String entryName = (String)files.nextElement();
				byte[] b = (byte[])m_contents.get(entryName);
				ZipEntry entry = new ZipEntry(entryName);
				entry.setSize(b.length); 
				m_zipout.putNextEntry(entry);
				m_zipout.write(b, 0, b.length);
				m_zipout.closeEntry(); 
			}
			m_zipout.finish();
		}
	}

	/**
	 * Verify the loaded zip entries in this archive using the specified
	 * key. If the verification fails, the archive should probably be
	 * considered compromised.
	 */
	public boolean verify(PublicValue key) {
		if(m_signature == null) {
			throw new IllegalStateException();
		} else {
			try {
				return XMLSignature.verify(new XPath(m_signature), key,
						m_digests);
			} catch(Exception ex) {
				return false;
			}
		}
	}

	/**
	 * Constructor to create a new signed zip file.
	 */
	private SignedZipFile(OutputStream outputStream) throws IOException {
		this(outputStream, null);
	}

	/**
	 * Constructor to load an existing signed zip file.
	 */
	private SignedZipFile(InputStream inputStream) throws IOException {
		this(null, inputStream);
	}

	/**
	 * Great big private constructor.
	 */
	private SignedZipFile(OutputStream outputStream,
			InputStream inputStream) throws IOException {
		if(outputStream != null) {
				m_zipout = new ZipOutputStream(outputStream);
		} else if(inputStream != null) {
			ZipInputStream zip = new ZipInputStream(inputStream);
			Hashtable entryNames = new Hashtable();
			ZipEntry entry;
			for(;(entry = zip.getNextEntry()) != null; ) {
				String entryName = entry.getName();
				byte[] buf = new byte[8192];
				int len;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				while((len = zip.read(buf, 0, buf.length)) != -1) {
					data.write(buf, 0, len);
				}
				zip.closeEntry();
				byte[] contents = data.toByteArray();
				if(!entryName.equals("signature.xml")) {
					entryNames.put(entryName, contents);
					m_digests.put(entryName, SHA1.hash(contents));
				} else {
					m_signature = new String(contents);
				}
			}
			if(m_signature == null) {
				throw new IOException("No signature found.");
			} else if(entryNames.size() == 0) {
				throw new IOException("Empty zip file?");
			}
			try {
				XPath xpath = new XPath(m_signature);
				String entryName = xpath.getStringValue(
						"/signature/object/manifest/reference/@uri");
				do {
					m_contents.put(entryName, entryNames.get(entryName));
					entryName = xpath.getStringOptValue(
							"../following-sibling::Reference/@uri");
				} while(entryName != null);
			} catch(Exception ex) {
			}
			if(m_contents.size() == 0) {
				throw new IOException("Empty zip file?");
			}
		} else {
			throw new NullPointerException();
		}
	}

}
