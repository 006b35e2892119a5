/*
 * String element whose text is a directory path, held alongside a File resolved against a default
 * root. Relative paths are resolved under that root, and a directory is checked, and created if
 * missing, before it is accepted. setDirectory validates first and then stores both the string and
 * the File. The inner MyListener re-derives the File when notified of a change and validates
 * proposed text.
 */
package landavio;

import java.io.File;

/**
 * Element for representing a directory.
 */
public class DirectoryElement extends StringElement {
    private File m_defaultDir;
    private File m_defaultRoot;
    private File m_dir;

    public DirectoryElement(Element parent, String name, String comment) {
        // Both the default directory and the root come from the user.dir property, falling back to
        // the current directory.
        this(parent,name,comment,
             new File(System.getProperty("user.dir", ".")),
             new File(System.getProperty("user.dir", ".")));
    }
    public DirectoryElement(Element parent, String name, String comment, File def) {
        this(parent,name,comment,def,new File(System.getProperty("user.dir", ".")));
    }
    public DirectoryElement(Element parent, String name, String comment, File def, 
                            File defaultRoot) {
        // def must be non-null; its absolute path becomes the stored default string.
        super(parent,name,comment,def.getAbsolutePath());
        m_defaultDir = def;
        m_defaultRoot = defaultRoot;
        m_dir = def;
    }

    public File getDirectory() { return m_dir; }

    public void setDirectory(File file) throws BadValueException {
        file = getAbsoluteFile(file);
        testDirectory(file);
        setString(file.getAbsolutePath());
        m_dir = file;
    }

    protected void setForElementChanged() {
        File f = new File(getString());
        f = getAbsoluteFile(f);
        // An invalid path leaves the previous File in place, while the string keeps the new text.
        try {
            testDirectory(f);
            m_dir = f;
        } catch (Exception ex) { }
    }

    protected File getAbsoluteFile(File file) {
        // For example, logs with the root /srv resolves to /srv/logs.
        return file.isAbsolute()? file:
                       new File(m_defaultRoot,file.getPath());
    }

    protected void testDirectory(File file) throws BadValueException {
        if (!file.exists()) {
            // Missing directories, including their parents, are created as a side effect of
            // validation.
            if (!file.mkdirs())
                throw new BadValueException(this, file.getAbsolutePath(), 
                            "Directory does not exist and unable to create it.");
        }
        if (!file.isDirectory()) { 
            throw new BadValueException(this, file.getAbsolutePath(), "Not a directory");
        }
    }

    class MyListener implements ElementListener, ElementDataValidator {
        public void elementChanged(ElementEvent e) {
            setForElementChanged();
        }

        public void validateValue(Element changeTarget, String newValue)
                        throws BadValueException {
            testDirectory(getAbsoluteFile(new File(newValue)));
        }
    }

}
