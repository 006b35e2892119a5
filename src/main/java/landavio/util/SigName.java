package landavio.util;

/**
 * A SigName represents a path-like name.  A name can be case-sensitive or
 * case-insensitive, and have a configurable separator (the element in between path
 * components).  A simple example of using these "names" is:
 * <pre>
 * SigName name = SigName.create("This is an example of a name");
 * System.out.println("The name is '" + name.getName() + "'");
 * </pre>
 * Which will output:
 * <pre>
 * The name is 'This is an example of a name'
 * </pre>
 * 
 * Since the name consists of just one element there is no change between calling 
 * <code>name.getName()</code> and <code>name.toString()</code>.  A name built from
 * several components (see <code>create(String[])</code>) returns just the tail from
 * <code>getName()</code> whereas <code>toString()</code> returns the entire path joined
 * with the separator.
 * 
 * If no separator is specified a default separator of "/" is used.  You can also configure
 * the case sensitivity of the name.  If none is specified then the name is case-insensitive,
 * similar to most file systems.  The case only matters when using the SigName as part of an
 * equality check (<code>equals()</code> and <code>hashCode()</code>); in case-insensitive
 * mode the elements are compared in lower case.
 *
 * <p>Although the path is immutable, SigNames can be combined to create new names via <code>
 * createChildName()</code> methods.  These new names inherit the separator and case
 * sensitivity of their parent.
 *
 */

public final class SigName
{
    /**
     * The separator to use between levels of the name when converting it to a toString()'d 
     * name
     */
    public static final String DEFAULT_SEPARATOR = "/";

    /**
     * By default SigNames are case-insensitive (acting like Windows most of the time)
     * but you can override this behavior if you want case-sensitivity 
     */
    public static final boolean DEFAULT_CASE_SENSITIVE = false;
    
    /**
     * Zero elements is what makes a name blank (see isBlank()), so BLANK_NAME is built on this
     * shared empty array.
     */
    private static final String[] BLANK_PATH = new String[]{};
    
    /**
     * The BLANK_NAME is a special marker within the class denoting a blank name (""),
     * a name containing zero path elements.  Its string representation is just the
     * separator.
     */
    public static final SigName BLANK_NAME =
        new SigName(BLANK_PATH, DEFAULT_SEPARATOR, false);
    
    /**
     * The path the name represents
     */
    private final String[] m_path;
    
    /**
     * The separator between elements
     */
    private final String m_separator;
    
    /**
     * Should comparisons of the value be done in a case-sensitive manner?
     */
    private final boolean m_caseSensitive;
    
    /**
     * A cache to how the path is represented as a string.  This speeds up comparisons and
     * string creation when doing multiple comparisons.
     */
    private String m_pathAsString;

    /**
     * A cache to how the path is represented as a string for comparison (lower-case
     * unless case sensitive).  This speeds up comparisons and string creation when doing
     * multiple comparisons.
     */
    private String m_pathForCompare;

    /**
     * The parent, created on demand
     */
    private SigName m_parent;
    
    /**
     * Construct the name object from ready-made string array, used by internal methods
     */
    private SigName(String[] path, String sep, boolean caseSensitive)
    {
        // The array is kept as given, not copied. create(String[], ...) copies first. The
        // with...() methods share this name's array, which holds up only because no method here
        // writes into a path.
        m_path = path;
        m_separator = sep;
        m_caseSensitive = caseSensitive;
    }
    
    /**
     * Is this a blank (c. <code>BLANK_NAME</code>, empty path) name?
     */
    public boolean isBlank()
    {
        // Blank depends only on the element count, not on the separator or case flag. Any
        // zero-element name counts, not just the BLANK_NAME instance.
        return (m_path.length == 0);
    }

    /**
     * Build a SigName from a string, by default use the global path separator and the 
     * global case type
     *
     * @param name the name, used as a single path element
     *
     * @throws IllegalArgumentException name isn't specified
     */
    public static SigName create(String name)
    throws IllegalArgumentException
    {
        return create(name, DEFAULT_SEPARATOR, DEFAULT_CASE_SENSITIVE);
    }


    /**
     * Build a SigName from a string, with the specified case-sensitivity, by default
     * use the global path separator
     *
     * @param name the name, used as a single path element
     * @param caseSensitive are messages to match against the name case sensitive?
     */
    public static SigName create(String name, boolean caseSensitive)
    throws IllegalArgumentException
    {
        return create(name, DEFAULT_SEPARATOR, caseSensitive);
    }


    /**
     * Build a SigName from a string, with the specified separator, by default
     * use the global case sensitivity
     *
     * @param name the name, used as a single path element
     * @param separator the path separator, used when the name is converted to a String
     */
    public static SigName create(String name, String separator)
    throws IllegalArgumentException
    {
        return create(name, separator, DEFAULT_CASE_SENSITIVE);
    }
    
    /**
     * Build a SigName from a string, with the specified separator and case-sensitivity
     *
     * @param name the name, used as a single path element
     * @param separator the path separator, used when the name is converted to a String
     * @param caseSensitive are messages to match against the name case sensitive?
     *
     * @throws IllegalArgumentException name isn't specified
     */
    public static SigName create(String name, String separator, boolean caseSensitive)
    throws IllegalArgumentException
    {
        // null is rejected, while "" is accepted and means blank.
        if(name == null)
        {
            throw new IllegalArgumentException("Name must exist");
        }

        if("".equals(name))
        {
            // Every empty single name is the shared BLANK_NAME. It carries the default "/"
            // separator and case-insensitive mode, whatever separator and caseSensitive were
            // passed.
            return BLANK_NAME;
        }
        
        // The string is one element and is never split: create("a/b") has getName() "a/b", and its
        // parent is BLANK_NAME.
        return new SigName(new String[]{name}, separator, caseSensitive);                
    }

    
    /**
     * Create a SigName from a previously-split path, will use the global path
     * separator and case sensitivity
     * 
     * @param nameComponents array of the name as individual elements.
     * 
     * @throws IllegalArgumentException name components are not specified
     */
    public static SigName create(String[] nameComponents)
    throws IllegalArgumentException
    {
        if(nameComponents == null)
        {
            throw new IllegalArgumentException("Name components must exist");
        }
        
        return create(nameComponents, DEFAULT_SEPARATOR, DEFAULT_CASE_SENSITIVE);    
    }


    /**
     * Create a SigName from a previously-split path, will use the global
     * path separator but will accept a specific case sensitivity on matches.
     * 
     * @param nameComponents array of the name as individual elements.
     * @param caseSensitive are messages to match against the name case sensitive?
     * 
     * @throws IllegalArgumentException name components are not specified
     */
    public static SigName create(String[] nameComponents, boolean caseSensitive)
    throws IllegalArgumentException
    {
        if(nameComponents == null)
        {
            throw new IllegalArgumentException("Name components must exist");
        }
        
        return create(nameComponents, DEFAULT_SEPARATOR, caseSensitive);       
    }


    /**
     * Create a SigName from a previously-split path, accessed through the global case
     * sensitivity but specific separator
     * 
     * @param nameComponents array of the name as individual elements.
     * @param separator the path separator, will be used when the name is converted to a
     * String
     *
     * @throws IllegalArgumentException name components are not specified
     */
    public static SigName create(String[] nameComponents, String separator)
    throws IllegalArgumentException
    {
        if(nameComponents == null)
        {
            throw new IllegalArgumentException("Name components must exist");
        }
        
        return create(nameComponents, separator, DEFAULT_CASE_SENSITIVE);       
    }


    /**
     * Create a SigName from a previously-split path with a specific separator and
     * case sensitivity
     * 
     * @param nameComponents array of the name as individual elements.
     * @param separator the path separator, will be used when the name is converted to a
     * String
     * @param caseSensitive are messages to match against the name case sensitive?
     * 
     * @throws IllegalArgumentException name components are not specified 
     */
    public static SigName create(String[] nameComponents, String separator,
                                 boolean caseSensitive)
    throws IllegalArgumentException
    {
        if(nameComponents == null)
        {
            throw new IllegalArgumentException("Name components must exist");
        }
        
        // Copied so that changes the caller later makes to its array don't change this name.
        // Elements are not checked, and a zero-length array gives a blank name with this separator
        // rather than BLANK_NAME.
        return new SigName(cloneArray(nameComponents),
                           separator, caseSensitive);    
    }


    /**
     * Create a new name, a subname of this existing name.  This SigName will inherit the
     * separator and case-sensitivity of this parent.
     *
     * @param childName the name component to create the child with, basically a new name
     * element stuck on the end of this one
     *
     * @return a new name appended to the existing one
     *
     * @throws IllegalArgumentException name components are not specified
     */
    public SigName createChildName(String childName)
    throws IllegalArgumentException
    {
        if(childName == null)
        {
            throw new IllegalArgumentException("Name must exist");
        }
        
        // A blank parent goes through create(), so a "" child of a blank name is BLANK_NAME and a
        // non-empty one is a one-element name. On a non-blank parent the child is appended as is,
        // "" included: "a" plus "b" gives ["a","b"], shown as "a/b".
        return (isBlank()
                ? create(childName, m_separator, m_caseSensitive)
                : new SigName(extendArray(m_path, childName), m_separator, m_caseSensitive));
    }


    /**
        * Create a new name, a subname of this existing name.  This SigName will inherit the
        * separator and case-sensitivity of this parent, unless this name is blank, in which
        * case the child itself is returned.
        *
        * @param child the SigName that will be used as the child name, all of it's path elements
        * are put onto the end of the already-existing path elements in this SigName
        *
        * @return a new name with the childNameComponents appended onto it
        *
        * @throws IllegalArgumentException child can not be blank
        */
    public SigName createChildName(SigName child)
    throws IllegalArgumentException
    {
        // Blank children are refused because appending zero elements would return a name equal to
        // this one.
        if(child == null || child.isBlank())
        {
            throw new IllegalArgumentException("Child can not be blank");
        }

        // With a blank parent the child object itself comes back. It keeps the child's own
        // separator and case sensitivity rather than this name's.
        return (isBlank()
                ? child
                : new SigName(concatArrays(m_path, child.nameAsArray()),
                              m_separator, m_caseSensitive));
    }


    /**
     * Create a new name, a subname of this existing name.  This SigName will inherit the
     * separator and case-sensitivity of this parent.
     *
     * @param childNameComponents the array of Strings to be appended to the end of the elements
     * in this name in order to create a new one
     *
     * @return a new name with the childNameComponents appended onto it
     *
     * @throws IllegalArgumentException child components can not be blank
     */
    public SigName createChildName(String[] childNameComponents)
    throws IllegalArgumentException
    {
        if(childNameComponents == null || childNameComponents.length == 0)
        {
            throw new IllegalArgumentException("Child components can not be blank");
        }
        
        return (isBlank()
                ? new SigName(cloneArray(childNameComponents), m_separator, m_caseSensitive)
                : new SigName(concatArrays(m_path, childNameComponents),
                              m_separator, m_caseSensitive));        
    }

    /**
     * Retrieve the name of the parent of this name.  This is a pretty quick operation as
     * this class is immutable so all the parent creation can be done once and cached.
     *
     * @return the parent of this name.  If this name is the "root" name (contains no path
     * elements) then <code>null</code> will be returned.  If this name only has one path
     * elements then the parent will be the <code>BLANK_NAME</code>.
     */
    public SigName getParentName()
    {
        // Cached after the first call; the path never changes, so the cached parent stays correct.
        // Blank names return null every time without caching.
        if(m_parent == null)
        {
            if(m_path.length == 0)
            {
                // we're the root, no parent
                return null;
            }

            // With one element the parent is the shared BLANK_NAME, with its default separator and
            // case mode, not a blank copy of this name's settings.
            if(m_path.length == 1)
            {
                // no parent, blank name
                m_parent = BLANK_NAME;
            }
            else
            {
                // make name from first (N-1) elements of the path
                String[] parentPath = new String[m_path.length-1];
                // Copies the first N-1 elements: ["a","b","c"] gives a parent of ["a","b"], which
                // keeps this name's separator and case sensitivity.
                System.arraycopy(m_path, 0, parentPath, 0, parentPath.length);
                
                m_parent =
                    new SigName(parentPath, m_separator, m_caseSensitive);
            }
        }

        return m_parent;
    }


    /**
     * Create a new SigName with the same path as this one but with a new path separator
     *
     * @param separator the new separator to use
     */
    public SigName withDifferentSeparator(String separator)
    {
        // The path array is shared with the new name. The new name starts with empty string
        // caches, since its separator differs.
        return new SigName(m_path, separator, m_caseSensitive);
    }


    /**
     * Create a new SigName with the same path as this one but with a new case sensitivity
     *
     * @param caseSensitive the new case sensitivity for the SigName
     */
    public SigName withDifferentCaseSensitivity(boolean caseSensitive)
    {
        return new SigName(m_path, m_separator, caseSensitive);
    }


    /**
     * Return a new SigName with the same path but differ'd separator and case
     * sensitivity
     *
     * @param separator the new separator to use
     * @param caseSensitive the new case sensitivity for the SigName
     */
    public SigName withDifferentAttributes(String separator, boolean caseSensitive)
    {
        return new SigName(m_path, separator, caseSensitive);
    }


    /**
     * Get the current path separator
     */
    public String getSeparator()
    {
        return m_separator;
    }
    
    /**
     * Is this instance case sensitive?  There is no way to change this, other than
     * create a new instance of SigName with different settings.
     */
    public boolean isCaseSensitive()
    {
        return m_caseSensitive;
    }
    
    
    /**
     * Get the last path element as a String.  If the SigName was created from
     * the components "a", "b", "c" then the name as a string will be "c". 
     *
     * If the SigName is blank then <code>null</code> is returned
     *
     * @return the last path element, or null if blank
     */
    public String getName()
    {
        if(isBlank())
        {
            return null;
        }
        
        // Last element: for ["a","b","c"] this is "c".
        return m_path[m_path.length-1];
    }

    /**
     * Retrieve the underlying name as an array.  The array should be considered
     * immutable and should NOT be modified.  Any changes to the values in the array
     * will change this name.
     *
     * @return the path as an array
     */
    public String[] nameAsArray()
    {
        return m_path;
    }


    /**
     * Retrieve the underlying name as an array.  If makeCopy is false then this is
     * the name as an array.  If true then a new array with the same values as the
     * name is returned.
     *
     * @return the path as an array
     *
     * @see #nameAsArray
     */
    public String[] nameAsArray(boolean makeCopy)
    {
        // With makeCopy true the caller gets its own array and may change it without affecting
        // this name.
        if(makeCopy)
        {
            String[] ret = new String[m_path.length];
            System.arraycopy(m_path, 0, ret, 0, m_path.length);
            return ret;
        }
        else
        {
            return m_path;
        }
    }
    
    
    /**
     * Clone the given array
     *
     * @param source the array to clone
     *
     * @returns the clone of the array, new Array but all pointers the same
     */
    private static String[] cloneArray(String[] source)
    {
        String[] ret = new String[source.length];
        System.arraycopy(source, 0, ret, 0, ret.length);
        
        return ret;
    }
    
    /**
     * Extend the an array by one element, copy in the source array by reference 
     *
     * @param source the array to clone
     * @param added the element to add on to the end
     *
     * @returns the clone of the array, new Array but all pointers the same
     */
    private static String[] extendArray(String[] source, String added)
    {
        String[] ret = new String[source.length+1];
        System.arraycopy(source, 0, ret, 0, source.length);
        ret[source.length] = added;
        
        return ret;
    }
    
    /**
     * Create a third array containing first[] and second[]
     *
     * @param first the prefix copied to the new array
     * @param second the suffix copied to the new array
     *
     * @returns the new array, a concat of the prefix and suffix
     */
    private static String[] concatArrays(String[] first, String[] second)
    {
        String[] ret = new String[first.length + second.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        
        return ret;
    }
    
    /**
     * toString() on a SigName will return the fully qualified name, use this
     * if you just need the last level use getName()
     *
     */
    public String toString()
    {
        // Built once and cached, which holds because neither path nor separator changes after
        // construction.
        if(m_pathAsString == null)
        {
            // A blank name shows as the bare separator, e.g. "/". Otherwise elements are joined,
            // so ["a","b","c"] with "." gives "a.b.c".
            if(isBlank())
            {
                // use one path separator for a blank name
                m_pathAsString = m_separator;
            }
            else
            {
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < m_path.length; i++)
                {
                    if(i != 0)
                    {
                        sb.append(m_separator);
                    }
                    sb.append(m_path[i]);
                }
            
                m_pathAsString = sb.toString();
            }
        }
        
        return m_pathAsString;
    }

    /*
     * Package-private: the flattened path used for equality and hashing, lower-cased
     * unless the name is case sensitive.
     */
    String getPathForCompare()
    {
        // Same join as toString(), but each element is lower-cased when case-insensitive, so "A/B"
        // and "a/b" compare equal. toLowerCase() uses the default locale. The separator is part of
        // the string, so two-element names with different separators never match.
        if(m_pathForCompare == null)
        {
            if(isBlank())
            {
                m_pathForCompare = m_separator;
            }
            else
            {            
                // flatten path, if not case sensitive lowercase it        
                StringBuffer sb = new StringBuffer();
                for(int i = 0; i < m_path.length; i++)
                {
                    if(i != 0)
                    {
                        sb.append(m_separator);
                    }
                    sb.append((m_caseSensitive ? m_path[i] : m_path[i].toLowerCase()));
                }
        
                m_pathForCompare = sb.toString();
            }
        
        }
        return m_pathForCompare;
        
    }
    
    /**
     * Return true if the given name has the same flattened comparison path as this one
     * (see <code>getPathForCompare()</code>).
     */
    public boolean equals(Object o)
    {
        if(!(o instanceof SigName))
        {
            return false;
        }
        SigName other = (SigName)o;
        // A blank argument equals only a blank receiver, whatever either separator is. Blank names
        // using "/" and "." are therefore equal even though their compare strings differ.
        if(other.isBlank())
        {
            // blank is special, compare this directly with blank to see we're the same
            return isBlank();
        }
            
        // Each side lower-cases according to its own flag, so a case-sensitive "A" does not equal
        // a case-insensitive "A".
        return getPathForCompare().equals(other.getPathForCompare());
    }

    /**
     * Return the hash code for the name, matches the equals() test, 2 names that test as
     * equal will have the same hash code.  This is a fast operation as 
     * <code>getPathForCompare()</code> caches the resulting combined path.  
     */
    public int hashCode()
    {
        // Hashes the same string that equals() compares, so case-insensitive names that differ
        // only in case hash alike. Blank names all hash alike, whatever their separator.
        return (isBlank() ? 0 : getPathForCompare().hashCode());
    }
}
