package landavio.io;

import java.io.File;

/**
 * A "root" in the symbolic file system.
 * 
 * @see landavio.io.SymbolicFileSystem
 */
public class SymbolicFileRoot {
	private static String[] BLANK_AKA = new String[0];

	private String[] m_aka;
	private File m_file;
	private final Object m_tag;
	private final String m_symName;

	SymbolicFileRoot(String name, Object tag, File file, String[] aka) {
		m_symName = name;
		m_tag = tag;
		m_file = file;
		setAKA(aka);
	}
	
	/**
	 * Stores the aliases lower-cased; null means no aliases.
	 */
	private void setAKA(String[] aka) {
		if (aka == null) {
			m_aka = BLANK_AKA;
			return;
		}
		m_aka = new String[aka.length];
		for (int i = 0; i < aka.length; i++) {
			// Aliases are lower-cased once here, so isAKA can compare with equals and expects an
			// already lower-cased name. A null alias element throws NullPointerException.
			m_aka[i] = aka[i].toLowerCase();
		}
	}
	
	/**
	 * @return Returns the lower-cased aliases.
	 */
	public String[] getAKA() {
		// This is the stored array itself, so a caller who changes it changes later isAKA results.
		return m_aka;
	}
	
	/**
	 * @return Returns the tag.
	 */
	public Object getTag() {
		return m_tag;
	}
	
	/**
	 * @param file The new file
	 */
	void setFile(File file) {
		m_file = file;
	}
	
	/**
	 * @return Returns the file.
	 */
	public File getFile() {
		return m_file;
	}

	/**
	 * @return Returns the symbolicName.
	 */
	public String getSymbolicName() {
		return m_symName;
	}
	
	/**
	 * Two roots are equal when their tags are equal and
	 * their symbolic names match ignoring case.
	 */
	public boolean equals(SymbolicFileRoot other) {
		return other.getTag().equals(getTag())
			&& other.getSymbolicName().equalsIgnoreCase(getSymbolicName());
	}
	
	public boolean equals(Object other) {
		try {
			// A null or non-root argument makes the call or the cast throw, and both cases end as
			// false.
			return equals((SymbolicFileRoot)other);
		} catch (Exception ex) {
			return false;	
		}
	}
	
	public int hashCode() {
		int h = m_tag == null ? 0 : m_tag.hashCode();
		if (m_symName != null) {
			for (int i = 0; i < m_symName.length(); i++) {
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(m_symName.charAt(i)));
			}
		}
		return h;
	}
	
	boolean isAKA(String name) {
		for (int i = 0; i < m_aka.length; i++) {
			if (m_aka[i].equals(name))
				return true;
		}
		return false;
	}
}
