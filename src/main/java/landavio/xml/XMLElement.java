package landavio.xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import landavio.io.IOUtils;
import landavio.util.EntryPair;

/**
 * The Base DOM Element
 */
public class XMLElement implements Serializable
{
	/* formatting codes */
	private static final int TERSE_FORMAT = 1;

	/* if the data is treated as sacreligious, dont indent or notify */
	private static final int UNINDENT_DATA = 2;

	/* number of spaces per indent level */
	public static final int INDENT = 2;

	/* number of indent strings built up front */
	private static final int MAX_PREBUILD_INDENTS = 128;

	public XMLElement(String nameSpace, String tagName)
	{
		m_nameSpace = nameSpace;
		m_tagName = tagName;
		m_attributes = null;
		m_data = null;
	}

	public XMLElement(String nameSpace, String tagName, String data)
	{
		m_nameSpace = nameSpace;
		m_tagName = tagName;
		m_attributes = null;
		m_data = data;
	}

	public XMLElement()
	{
		// Tag name and namespace start null; printing before setElementName writes the tag as
		// "null".
		this(null, null);
	}	

	public String getElementName()
	{
		return m_tagName;
	}

	public void setElementName(String name)
	{
		m_tagName = name;
	}

	public String getNamespace()
	{
		return m_nameSpace;
	}

	public String getData()
	{
		return m_data;
	}

	public String getTrimmedData()
	{
		if(m_data == null)
			return null;
		return m_data.trim();
	}

	public void setData(String data)
	{
		m_data = data;
	}

	/**
	 * White space retention.
	 */
	String m_leadingWhiteSpace;
	String getLeadingWhiteSpace()
	{
		return m_leadingWhiteSpace;
	}
	void setLeadingWhiteSpace(String whitespace)
	{
		m_leadingWhiteSpace = whitespace;
	}
	String m_trailingWhiteSpace;
	String getTrailingWhiteSpace()
	{
		return m_trailingWhiteSpace;
	}
	void setTrailingWhiteSpace(String whitespace)
	{
		m_trailingWhiteSpace = whitespace;
	}

	public int getNumAttributes()
	{
		return (m_attributes == null ? 0 : m_attributes.size());
	}

	public String getAttribute(String key) throws NoSuchElementException
	{
		if(m_attributes == null)
		{
			throw new NoSuchElementException("Element has no attributes");
		}
		// Keys are stored lowercased by setAttribute and addAttribute, so lookups are
		// case-insensitive; a null key throws NullPointerException here.
		String s = (String)m_attributes.get(key.toLowerCase());
		if(s == null)
			throw new NoSuchElementException("missing attribute " + key);
		return s;
	}
	public String getOptAttribute(String key)
	{
		return m_attributes == null ? null : (String)m_attributes.get(key.toLowerCase());
	}

	/**
	 * Sets the attribute pointed to by key to value.
	 * @return the the old value of the attribute, if
	 * one was there beforehand.  Returns null if the
	 * attribute key is new to this element.
	 */	
	public String setAttribute(String key, String value)
	{
		// A null key or value is ignored and returns null, the same result as adding a new key, so
		// callers cannot tell the two apart.
		if(key == null || value == null)
			return null;

		if(m_attributes == null)
			m_attributes= new Hashtable();
		return (String)m_attributes.put(key.toLowerCase(), value);
	}

	public EntryPair[] getAttributes()
	{
		if(m_attributes == null)
			return new EntryPair[0];
		EntryPair[] vals = new EntryPair[m_attributes.size()];
		// Keys and values come from two enumerations walked together, so the table must not change
		// during this loop. The resulting order is hash order, not insertion order.
		Enumeration elms = m_attributes.elements();
		Enumeration keys = m_attributes.keys();
		int i = 0;
		while(keys.hasMoreElements())
		{
			Object k = keys.nextElement();
			Object e = elms.nextElement();			
			vals[i++] = new EntryPair(k, e);
		}
		return vals;
	}

	public int getNumChildren()
	{
		return (m_children == null ? 0 : m_children.size());
	}


	public XMLElement getChild(int index) throws IndexOutOfBoundsException
	{
		if(index < 0 || index >= getNumChildren())
			throw new IndexOutOfBoundsException();
		return (XMLElement)m_children.elementAt(index);
	}
	public XMLElement getChild(String tagName) throws NoSuchElementException
	{
		for(int i = 0; i < getNumChildren(); i++)
		{
			XMLElement elm = (XMLElement)m_children.elementAt(i);
			// Tag names match ignoring case. A child with a null tag name throws
			// NullPointerException here.
			if(elm.m_tagName.equalsIgnoreCase(tagName))
				return elm;
		}
		throw new NoSuchElementException(tagName);
	}
	public XMLElement getChild(String tagName, String namespace)
	{
		for(int i = 0; i < getNumChildren(); i++)
		{
			XMLElement elm = (XMLElement)m_children.elementAt(i);
			// Children without a namespace never match, even when the tag name does.
			if(elm.m_nameSpace !=null && 
				elm.m_nameSpace.equalsIgnoreCase(namespace) &&
				elm.m_tagName.equalsIgnoreCase(tagName))
				return elm;
		}
		throw new NoSuchElementException(namespace + ":" + tagName);
	}
	public XMLElement getOptChild(String tagName)
	{
		for(int i = 0; i < getNumChildren(); i++)
		{
			XMLElement elm = (XMLElement)m_children.elementAt(i);
			if(elm.m_tagName.equalsIgnoreCase(tagName))
				return elm;
		}
		return null;
	}

	public String toString()
	{
		return getElementName();
	}

	/**
	 * XXX should use StringBuffer
	 */
	public void printXML(PrintWriter out)
	{
		printXML(out, null);
	}

	/**
	 * Utility function of above
	 */
	public void printXML(OutputStream out) {
	    // The writer wraps the caller's stream and is flushed but not closed, so the stream stays
	    // open.
	    PrintWriter pw = new PrintWriter(out);
	    printXML(pw);
	    pw.flush();
	}
	
	
	/**
	 * XXX should use StringBuffer
	 */
	public void printXML(PrintWriter out, String parentNameSpace)
	{
		printXML(out, parentNameSpace, 0);
	}

	public void printXML(PrintWriter out, String parentNameSpace, int level)
	{
		// Any format bit selects this path. With only UNINDENT_DATA set, isTerseOutput is false,
		// so an empty element still gets a separate closing tag.
		if (m_formatOptions != 0)
		{
			boolean hasChilderen = m_children != null && m_children.size() > 0;
			boolean hasData = m_data != null && m_data.length() > 0;

			//------------------------------
			//	  start of tag
			//------------------------------
			out.print( getIndentString(level) );			
			out.print( '<' );
			out.print( getElementName() );

			// xmlns is written only when the namespace differs from the inherited one. Updating
			// parentNameSpace makes children in the same namespace omit it.
			if( m_nameSpace != null && (parentNameSpace == null || !parentNameSpace.equals(m_nameSpace) ))
			{
				out.print( " xmlns='" );
				out.print( m_nameSpace );
				out.print( '\'' );
				parentNameSpace = m_nameSpace;
			}

			//------------------------------
			//	attributes handling
			//------------------------------
			if(m_attributes != null && m_attributes.size() > 0)
			{
				// This space plus the one before each attribute gives two spaces before the first,
				// for example <a  x="1">.
				out.print( ' ' );
				EntryPair[] attributes = getAttributes();
				for(int i = 0; i < attributes.length; i++)
				{
					EntryPair me = attributes[i];
					out.print(' ');
					out.print(me.getKey());
					out.print("=\"");
					out.print(XMLMessage.encodeCharacterData((String)me.getValue()));
					out.print("\"" );
				}
			}

			//--------------------------------------------------
			//	Detect if this element needs a seperate closing tag
			//--------------------------------------------------
			if ( isTerseOutput() && !hasChilderen && !hasData)
			{
				out.println( "/>" );
			}				

			//--------------------------------------------------
			//	If we have reached here, then we have an open tag.
			//	That tag must be closed.
			//--------------------------------------------------
			else
			{				
				boolean indentOnClose = !isTerseOutput();
				boolean newLineOnClose=false;

				out.print( '>' );
				level++;

				//--------------------------------------------------
				//	Print the data first
				//--------------------------------------------------
				if (hasData)
				{					
					// Terse data stays on the tag's line: <a>text</a>. The data is trimmed, so its
					// surrounding whitespace is never written.
					if (isTerseOutput() && !isUnindentedData())
					{
						out.print( XMLMessage.encodeCharacterData(m_data.trim()) );
						indentOnClose = false;
					}
					else
					{
						indentOnClose = true;
						out.println();
					
						// Unindented data is dangrous for human readability, do not indent
						if( !isUnindentedData() )
							out.print( getIndentString(level) );
						out.print( XMLMessage.encodeCharacterData(m_data.trim()) );
						// Unindented data gets no trailing newline of its own, so one is added
						// before the closing tag.
						newLineOnClose = isUnindentedData();
					}
				}

				//--------------------------------------------------
				//	Print the children
				//--------------------------------------------------
				if ( hasChilderen )				
				{					
					indentOnClose = true;					
					out.println();

					Enumeration it = m_children.elements();
					while( it.hasMoreElements() )
					{
 						XMLElement el = (XMLElement)it.nextElement();

						el.printXML( out, parentNameSpace, level);
					}
					// Each child ends its own output with println, so no extra newline is needed
					// before the closing tag.
					newLineOnClose = false;
				}

				//--------------------------------------------------
				//	Now print out the closing tag
				//--------------------------------------------------
				level--;
				if (newLineOnClose)
					out.println();
				if(indentOnClose)
					out.print( getIndentString(level) );
				out.print( "</" );
				out.print( getElementName() );
				out.println( '>' );
			} // ends open tag print
		} // end of terse optimized printing code
		else // normal printing
		{
			out.print( getIndentString(level) );			
			out.print( "<" );
			out.print( getElementName() );

			if( m_nameSpace != null && (parentNameSpace == null || !parentNameSpace.equals(m_nameSpace) ))
			{
				out.print( " xmlns='" + m_nameSpace + "'" );
				parentNameSpace = m_nameSpace;
			}
			out.print( getAttributesString() );
			out.println( ">" );
			level++;

			if( m_data != null && m_data.length() > 0)
			{
				out.print( getIndentString(level) );
				out.println( XMLMessage.encodeCharacterData(m_data.trim()));
			}

			if( m_children != null && m_children.size() > 0)
			{
				Enumeration it = m_children.elements();
				while( it.hasMoreElements() )
				{
					XMLElement el = (XMLElement)it.nextElement();

					el.printXML( out, parentNameSpace, level);
				}
			}
			level--;
			out.print( getIndentString(level) );
			out.print( "</" );
			out.print( getElementName() );
			out.println( ">" );
		}
	}

	public String toXMLString()
	{
		StringWriter sr = new StringWriter();
		PrintWriter  strpr = new PrintWriter( sr );
		printXML( strpr, null );
		return sr.toString();
	}


	public long toFile(File f) throws IOException
	{
		FileWriter fw = null;
		try
		{
			fw = new FileWriter( f );
			PrintWriter pw = new PrintWriter(fw);
			// No parent namespace is passed, so the root's namespace is printed, as in
			// toXMLString.
			printXML(pw, null);
			pw.flush();
			fw.flush();
			fw.close();
		}
		catch(IOException ex)
		{
			// On failure the writer is closed before rethrowing; on success it is closed above.
			IOUtils.close(fw);
			throw ex;
		}

		// This is the written file's size in bytes, read after the writer is closed.
		return f.length();
	}
	public static XMLElement fromFile(File f) throws IOException, XMLSyntaxException
	{
		// A missing or empty file yields null rather than a parse error.
		if(!f.exists() || f.length() == 0)
		    return null;

		String contentsAsString = IOUtils.charFileToString(f);
		return XMLMessage.parse(contentsAsString).getDocumentRoot();
	}

    	public static XMLElement fromInputStream(InputStream in) throws IOException, XMLSyntaxException
	{
	    String contentsAsString = IOUtils.charStreamToString(in);
	    // A null string from the stream yields null instead of parsing.
	    if (contentsAsString == null) {
		return null;
	    }
	    return XMLMessage.parse(contentsAsString).getDocumentRoot();
	}
		
	private String getAttributesString()
	{
		if(m_attributes != null && m_attributes.size() > 0)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(" ");
			EntryPair[] attributes = getAttributes();
			for(int i = 0; i < attributes.length; i++)
			{
				EntryPair me = attributes[i];
				sb.append(" ");
				sb.append(me.getKey());
				sb.append("=\"");
				sb.append(XMLMessage.encodeCharacterData((String)me.getValue()));
				sb.append("\"");
			}
			return sb.toString();
		}
		return "";
	}

    private static String[] PREBUILT_INDENTS = new String[MAX_PREBUILD_INDENTS];
    
	String m_nameSpace;
	String m_tagName;
	String m_data;

	/**
	 * Returns the padding string for the given indent level,
	 * INDENT spaces per level.
	 */
	protected String getIndentString(int level)
	{
	    // A negative level yields no indentation rather than an index error.
	    if (level < 0) {
		// sorry guy, you get nothing.
		return "";
	    }

	    // Levels of 128 or more are built on each call instead of read from the table.
	    if (level >= MAX_PREBUILD_INDENTS) {
		// don't cache any indent strings past the max
		return oldGetIndentString(level);
	    }

	    return PREBUILT_INDENTS[level];
	}

	/**
	 * Builds the indent string without the cache.
	 */
	protected String oldGetIndentString(int level)
	{
		StringBuffer sb = new StringBuffer();
		// For example, level 5 gives 10 spaces.
		int num_spaces = level * INDENT;
		for(int i = 0 ; i < num_spaces; i++)
			sb.append(" ");
		return sb.toString();
	}

	/**
	 * Adds an attribute 'NAMED' key to this node, and
	 * assigns the value.
	 */
	public void addAttribute(String key, String value)
	{
		if(m_attributes == null)
			m_attributes= new Hashtable();
		// Unlike setAttribute, a null value is not filtered out, and Hashtable rejects it with
		// NullPointerException.
		m_attributes.put(key.toLowerCase(), value);			
	}

	/**
	 * Removes an attribute 'NAMED' key from this XMLELement if it exists.
	 */
	public void removeAttribute(String key)
	{
		if(m_attributes == null)
			return;
		m_attributes.remove(key.toLowerCase());
	}

	/**
	 * Add a child to this node appending it last.
	 */
	public void addChild(XMLElement child)
	{
		if(m_children == null)
			m_children = new Vector();
		m_children.addElement(child);		
	}

	/**
	 * Remove a child.
	 * WARNING: No verification needed here, make sure you do it.
	 */
	public void removeChild(XMLElement child)
	{
		// m_children is null until the first addChild, so calling this earlier throws
		// NullPointerException.
		m_children.removeElement(child);
	}

	/**
	 * Adds children
	 */
	public void addChildren(final XMLElement[] children)
	{
		for(int i = 0; i <children.length; i++)
		{
			addChild(children[i]);	
		}
	}

	/**
	 * Removes all the children.
	 * THIS IS DANGEROUS! (especially when the nodes aren't just data)
	 */
	public void removeAllChildren()
	{
		if(m_children != null)
			m_children.removeAllElements();		
	}

	/**
	 * Appends all the elements from copyFrom to this node, in the
	 * reverse of the order they have in copyFrom
	 */
	public void copyAllChildren(final XMLElement copyFrom)
	{
		if(m_children == null)
		{
			if(copyFrom.m_children == null)
			{
				// After this call m_children is never null, even when copyFrom has no children.
				m_children = new Vector();
			}
 			else
			{
				// perfom copy
				m_children = new Vector();
 				// Children are shared by reference, not copied, and are appended in reverse order:
 				// a source of [a, b, c] appends c, b, a.
 				copyVector(copyFrom.m_children, m_children);
			}
		}
		else
		{
			if(copyFrom.m_children != null)
			{
				// perform copy
				copyVector(copyFrom.m_children, m_children);
 			}			
		}
	}

	/**
	 * utility function copies elements from vector to another,
	 * last element first.
	 */
	private void copyVector(final Vector source, Vector target)
	{
		if(source == null || source.size() == 0)
			return;
		int len = source.size();
		for(int i = len-1; i >= 0; i--)
		{
			target.addElement(source.elementAt(i));	
		}	
	}

	/**
	 * Removes all children and then copies all the elements from copyFrom
	 * to this node, in the reverse of the order they have in copyFrom
	 */
	public void replaceAllChildren(final XMLElement copyFrom)
	{
		// If copyFrom is this element, both share one vector, so clearing it first leaves no
		// children.
		removeAllChildren();
  		copyAllChildren(copyFrom);
	}

	/**
	 * Replace a child at location i with value child
	 * @param i -ve value results in an origin error in a zero based system
	 * @param i >=size results in an endpoint boundry error.
	 */
	public void replaceChild(int i, XMLElement child)
		throws IndexOutOfBoundsException
	{
		if(i < 0 || i >= getNumChildren())
			throw new IndexOutOfBoundsException();
 		m_children.setElementAt(child, i);
	}

	/**
	 * Do Not call this with yourself, because it changes your attributes.
	 */
	public void replace(XMLElement copyFrom)
	{
		// The attribute table and child vector are shared with copyFrom, so later changes through
		// either element show in both. Whitespace and format bits are not copied.
		m_nameSpace= copyFrom.m_nameSpace;
		m_tagName= copyFrom.m_tagName;
		m_data= copyFrom.m_data;
		m_attributes= copyFrom.m_attributes;
		m_children= copyFrom.m_children;
	}	

	private Hashtable m_attributes;
	private Vector m_children;


    public void setTerseOutput(boolean terseOutput)
    {
	setFormatBit(TERSE_FORMAT, terseOutput);
    }
	public boolean isTerseOutput()
	{
	return isFormatBitOn(TERSE_FORMAT);
    }

    /**
     * Make sure this tag's data is printed out with no indenting, etc.
     */
    public void setUnindentedData(boolean unindented)
	{
	setFormatBit(UNINDENT_DATA, unindented);
    }
	public boolean isUnindentedData()
	{
	return isFormatBitOn(UNINDENT_DATA);
    }

    private final void setFormatBit(int bit, boolean isOn)
    {
	if (isOn) setFormatBitOn(bit);
	else setFormatBitOff(bit);
    }
    private final void setFormatBitOn(int bit)
    {
	m_formatOptions |= bit;
    }
    private final void setFormatBitOff(int bit)
    {
	// This clears only the given bit and leaves the other format options as they were.
	m_formatOptions &= ~bit;
    }
    private final boolean isFormatBitOn(int bit)
    {
	return ((m_formatOptions & bit) != 0);
    }
    private int m_formatOptions = 0;

    static {
	// This block relies on PREBUILT_INDENTS already being allocated, which holds because its
	// initializer appears earlier in the class.
	String dent = new String();
	for ( int i = 0; i < INDENT; i++) {
	    dent = dent + " ";
	}
	StringBuffer sb = new StringBuffer("");
	for (int i=0;i<MAX_PREBUILD_INDENTS;i++) {
	    // Slot i holds i * INDENT spaces: slot 0 is empty, and slot 3 holds 6 spaces.
	    PREBUILT_INDENTS[i] = sb.toString();
	    sb.append(dent);
	}
    }
    
}
