package landavio.io;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import landavio.sigobj.SigSerObjectBase;
import landavio.util.ParseUtil;

/**
 * A path under a named root. Equality, hashing and ordering use the root lowercased and trimmed,
 * with path components compared case-sensitively.
 */
public final class SymbolicFile extends SymbolicFileBase implements Comparable {

    public static final String SEP = "/";
    private static final String[] BLANK_PATH = new String[0];

    private String m_asPathString;
    private String m_asPathStringLC;
    private SymbolicFile m_parentSymFile;

    public SymbolicFile() {
    }

    public SymbolicFile(SymbolicFileRoot root) {
        this(root, BLANK_PATH);
    }

    public SymbolicFile(SymbolicFileRoot root, String[] path) {
        this(root.getSymbolicName(), path);
    }

    public SymbolicFile(String root) {
        this(root, BLANK_PATH);
    }

    public SymbolicFile(String root, String[] path) {
        // A null path is stored as an empty array, which makes the file a root.
        super((path == null ? BLANK_PATH: path), root);
    }

    public SymbolicFile(SymbolicFile parent, String name) {
        this(parent, new String[] { name });
    }

    public SymbolicFile(SymbolicFile parent, String[] path) {

        super(path, parent.getRoot());

        // Under a non-root parent, the parent's components come first; e.g. parent [a,b] and path
        // [c] give [a,b,c].
        if (parent.isRoot()) {
            setPath(path);
        } else {
            String[] parentPath = parent.getPath();
            String[] newPath = new String[parentPath.length + path.length];

            System.arraycopy(parentPath, 0, newPath, 0, parentPath.length);
            System.arraycopy(path, 0, newPath, parentPath.length, path.length);

            setPath(newPath);
        }

        // remember the parent if it is the direct one, unless this file is itself a root
        if (getPath() == null || getPath().length == 0) {
            // a root has no parent
            m_parentSymFile = null;
        } else if (path.length == 1) {
            m_parentSymFile = parent;
        }
    }

    public SigSerObjectBase createNewInstance() {
        return new SymbolicFile();
    }

    public boolean normalizeRootName(SymbolicFileSystem system) {
        try {

            SymbolicFileRoot properRoot = system.getRootBySymbol(getRoot());
            setRoot(properRoot.getSymbolicName());

            flushCache();

            return true;

        } catch (NoSuchSymFileRootNameException ex) {
            // unknown root, leave the name as it is
            return false;
        }
    }

    public void setPath(String[] path) {
        super.setPath((path == null ? BLANK_PATH : path));
        flushCache();
    }

    public String[] getPath() {
        return super.getPath();
    }

    public void setRoot(String root) {
        super.setRoot(root);
        flushCache();
    }

    /**
     * Built lazily and cached until a setter clears the cache. A one-component path has the root
     * itself as its parent.
     */
    public SymbolicFile getParent() {

        // a root has no parent
        if (isRoot()) {
            return null;
        }

        if (m_parentSymFile != null) {
            return m_parentSymFile;
        }

        if (getPath().length == 1) {
            // The null path becomes an empty array, so this parent is a root.
            m_parentSymFile = new SymbolicFile(getRoot(), null);
        } else {
            String[] parentPath = new String[getPath().length - 1];
            System.arraycopy(getPath(), 0, parentPath, 0, getPath().length - 1);
            m_parentSymFile = new SymbolicFile(getRoot(), parentPath);
        }

        return m_parentSymFile;
    }

    /**
     * Walks up from possibleChild itself, so this is also true when the two files are equal and
     * for any ancestor, not only the direct parent.
     */
    public boolean isParentOf(SymbolicFile possibleChild) {
        SymbolicFile parent = possibleChild;

        while (parent != null) {
            if (parent.equals(this)) {
                return true;
            }
            parent = parent.getParent();
        }

        return false;
    }

    public boolean isChildOf(SymbolicFile possibleParent) {
        return possibleParent.isParentOf(this);
    }

    public boolean isRoot() {
        return (getPath() == null || getPath().length == 0) ? true : false;
    }
    
    public String getName() {
        return isRoot() ? null : getPath()[getPath().length-1];
    }

    /**
     * This overrides the base class's exact comparison with the normalized form, so roots
     * differing only in case or surrounding spaces are equal. hashCode uses the same form.
     */
    public boolean equals(Object other) {
        return (other instanceof SymbolicFile) ? equals((SymbolicFile) other) : false;
    }

    public boolean equals(SymbolicFile other) {
        return toNormalizedString().equals(other.toNormalizedString());
    }

    public int hashCode() {
        return toNormalizedString().hashCode();
    }

    /**
     * Descendants sort before their ancestors. Other pairs are ordered by the names of the
     * branches they take below their deepest common ancestor; e.g. ${r}/a/x against ${r}/b/y
     * compares "a" with "b". Files under different roots are ordered by their raw root strings.
     */
    public int compareTo(Object o) throws ClassCastException {

        SymbolicFile other = (SymbolicFile) o;

        // if they are equal, then say they are the same
        if (equals(other)) {
            return 0;
        }

        // if this is the parent then put it after the child
        if (isParentOf(other)) {
            return 1;
        }

        // if this is a descendant of other then put it before
        if (isChildOf(other)) {
            return -1;
        }

        // find the most common point in the tree and compare there
        SymbolicFile myParent = this;
        SymbolicFile myGrandParent = getParent();

        SymbolicFile hisParent = other;
        SymbolicFile hisGrandParent = other.getParent();

        while (myGrandParent != null) {
            // walk his whole ancestry again for each of my ancestors
            hisParent = other;
            hisGrandParent = other.getParent();

            while (hisGrandParent != null) {
                // compare the two grand parents to see if they are the same
                if (hisGrandParent.equals(myGrandParent)) {
                    // they are, so return the two peoples respective parents
                    // compared to eachother
                    return myParent.getName().compareTo(hisParent.getName());
                }

                // this is his grand parent
                hisParent = hisGrandParent;
                hisGrandParent = hisParent.getParent();
            }

            // this is my grand parent
            myParent = myGrandParent;
            myGrandParent = myParent.getParent();
        }

        // we got here as they have different roots, return the corresponding
        // difference between those
        return getRoot().compareTo(other.getRoot());
    }

    /**
     * Cached until flushCache. A null root appears as the text "null"; e.g. root " Home " with
     * path [Docs] gives "home/Docs".
     */
    protected String toNormalizedString() {
        if (m_asPathStringLC == null) {
            StringBuffer ret = new StringBuffer();

            ret.append((getRoot() == null) ? "null" : getRoot().toLowerCase().trim());

            for (int i = 0; i < getPath().length; i++) {
                ret.append(SEP).append(getPath()[i]);
            }

            m_asPathStringLC = ret.toString();
        }

        return m_asPathStringLC;
    }

    /**
     * Every setter of path or root must call this, since the cached parent depends on both.
     */
    private void flushCache() {
        m_asPathString = null;
        m_asPathStringLC = null;
        m_parentSymFile = null;
    }

    /**
     * Format is ${root}/a/b, the form fromPathString reads back.
     */
    public String toPathString() {
        if (m_asPathString == null) {
            StringBuffer ret = new StringBuffer();

            ret.append("${").append(getRoot()).append("}");

            for (int i = 0; i < getPath().length; i++) {
                ret.append(SEP).append(getPath()[i]);
            }

            m_asPathString = ret.toString();
        }

        return m_asPathString;
    }

    public static SymbolicFile fromPathString(String str) {

        String[] strs = ParseUtil.parse(str, SEP);

        if (strs == null || strs.length == 0) {
            return null;
        }

        // get the root out of the string
        String first = strs[0];
        // Each strip is independent, so "${home}", "{home}" and "$home" all give root "home".
        if (first.length() > 0 && first.startsWith("$")) {
            // strip the dollar
            first = first.substring(1);
        }
        if (first.length() > 0 && first.startsWith("{")) {
            // strip the opening brace
            first = first.substring(1);
        }
        if (first.length() > 0 && first.endsWith("}")) {
            // strip the closing brace
            first = first.substring(0, first.length() - 1);
        }

        String[] path = null;
        if (strs.length > 1) {
            path = new String[strs.length - 1];
            System.arraycopy(strs, 1, path, 0, path.length);
        } else {
            path = BLANK_PATH;
        }

        return new SymbolicFile(first, path);
    }

    public static SymbolicFile[] sort(SymbolicFile[] files) {
        return sort(files, false);
    }

    /**
     * Sorts and returns a list of symbolic files. The files are sorted in place
     * based on their contents, children come first.
     *
     * @param files symbolic files to sort
     * @param reverse if true, then this reverse-sorts the list. Note that this
     * does not change the 'hierarchy' of the sort
     * @return the referent to the files parameter
     */
    public static SymbolicFile[] sort(SymbolicFile[] files, boolean reverse) {

        // sort the list and return it
        List filesAsList = Arrays.asList(files);

        // Arrays.asList is a view backed by files, so this sort reorders the array itself,
        // children before their ancestors.
        Collections.sort(filesAsList);

        if (reverse) {
            // Reversing puts ancestors before their descendants.
            Collections.reverse(filesAsList);
        }

        filesAsList.toArray(files);

        return files;
    }
}
