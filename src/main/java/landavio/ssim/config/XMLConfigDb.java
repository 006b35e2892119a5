package landavio.ssim.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Uses the DOM to parse XML documents into ConfigElements
 * and to write ConfigElements back out as XML.
 */

public class XMLConfigDb extends ConfigDb {

	/**
	 * elementname becomes the expected root name. loadDoc compares it with the document root,
	 * ignoring case, and then replaces it with the root's spelling from the document.
	 */
	public XMLConfigDb( String elementname ) {
		super( elementname );
		}

	/**
	 * Build ConfigElements from XML text. The read-in
	 * XML text will be compared to the expected root
	 * element of the configuration. The root document
	 * element is added.
	 *
	 * @param config Configuration with proper root element preseeded.
	 * @param fio Input stream to read the XML text from.
	 *
	 * @thows SAXException XML parse error the document.
	 * @throws ConfigException The file parsed and the root does not match the expected root.
	 * @throws IOException Error reading from the input channel.
	 */
	
	public static void loadXMLFile( ConfigElement config, Reader fio ) throws SAXException, ConfigDb.ConfigException, IOException  {
		Document doc = null;
		// Parse errors come out as SAXException before anything is added to config, so a bad
		// document leaves config untouched.
		doc = DOMHelper.getDocument( new InputSource( fio ) ); 
		
		loadDoc( doc, config );		
		}
		
	/**
	 * Build ConfigElements from XML document.  The read-in
	 * XML document will be compared to the expected root
	 * element of the configuration.
	 *
	 * @param config Configuration with proper root element preseeded.
	 * @param fname File name of XML to read.
	 *
	 * @thows SAXException XML parse error in the document.
	 * @throws ConfigException The file parsed and the root does not match the expected root.
	 * @throws IOException Error reading from the file.
	 */

	public static void loadXMLFile( ConfigElement config, String fname ) throws SAXException, ConfigDb.ConfigException, IOException  {
		Document doc = null;
		doc = DOMHelper.getDocument( fname ); 
		
		loadDoc( doc, config );		
		}
	/**
	 * Load a configuration file from the already formed 
	 * document.
	 * @throws ConfigException
	 */
	protected static void loadDoc(Document doc, ConfigElement config ) {
		// The name check ignores case, so a root of CONFIG matches an expected name of config.
		Element e = doc.getDocumentElement();

		if( e.getNodeName().compareToIgnoreCase( config.getName() ) != 0 )
			throw new ConfigException( "Configuration root does not match expected root element." );
		
		// Only after the whole tree is built does afterImport run, so it always sees every child
		// and attribute.
		addXMLNode( config, e );		
		config.afterImport();		
	}
	/**
	 * Load a configuration file from a String containing an
	 * xml stream. 
	 */
	public static ConfigElement elementFromString(String s) 
		throws IOException, SAXException
	{
		Document doc = DOMHelper.getDocumentFromString(s);
		ConfigElement config = null;
		// No root check here: the placeholder name "document" is overwritten by whatever root the
		// string carries.
		Element e = doc.getDocumentElement();

		config = new XMLConfigDb( "document" );
		addXMLNode( config, e );		
		config.afterImport();	
		return config;	

	}

	/**
	 * Save the configuration tree starting 
	 * from the <b>this</b> ConfigElement as the root node.
	 *
	 * @param fname File name to write the XML data. 
	 */
	
	public void saveXMLFile( String fname ) throws IOException {
		saveXMLFile( this, fname );
		}

	/**
	 * Save the configuration tree starting from the root node.  
	 *
	 * @param fio Output stream to write the XML data.
	 */
	public static void saveXMLFile( ConfigDb config, Writer fio ) throws IOException {
		DOMHelper.saveDocument( saveToXML( config ), fio );
	}
	
	/**
	 * Save the configuration tree starting from the root node.  
	 *
	 * @param fname File name to write the XML data. 
	 */
	public static void saveXMLFile( ConfigDb config, String fname ) throws IOException {
		DOMHelper.saveToFile( saveToXML( config ), fname );
	}

	private static Document saveToXML( ConfigDb config ) {
		// beforeSave runs before the DOM is built, so changes it makes to the tree are the ones
		// written out.
		config.beforeSave();
		
		// The root element gets only the attributes and children of config. Its own value is never
		// written, because values are written by the parent as each child element is created.
		Document doc = DOMHelper.newDocument( config.getName() );
		Element e = doc.getDocumentElement();
		
		configToXML( e, config );
		return doc;
	}
	
	/**
	 * Returns the text form of a configuration element. 
	 */
	public static String saveToString( ConfigElement config ) throws IOException {
		config.beforeSave();
		
		Document doc = DOMHelper.newDocument( config.getName() );
		Element e = doc.getDocumentElement();
		
		configToXML( e, config );
		return DOMHelper.saveToString( doc );
	}


	protected static void configToXML( Node xmlnode, ConfigElement cfgelement ) {
		Document doc = xmlnode.getOwnerDocument();
		/*
		Convert all the config attributes.
		*/
		ConfigElement.Attribute[] attrs = cfgelement.getAttributes(); 
		
		for( int i = 0; attrs != null && i < attrs.length; i++ ) {
			try {
				// Comment nodes cannot hold attributes, so the cast fails for them and their
				// attributes are dropped.
				Element xmlelement = (Element)xmlnode;
				xmlelement.setAttribute( attrs[i].name, attrs[i].value );
			} catch( ClassCastException e ) {
				// Skip! 
				}
			}
		/*
		Convert all children.
		*/
		ConfigElement[] child = cfgelement.getElements();
		Node e = null;

		for( int i = 0; child != null && i < child.length; i++ ) {
			String cname = child[i].getName();
			String cval = child[i].getValue();
			e = null;
			
			// Names starting with '#' are DOM pseudo-names made by addXMLNode. "#comment"
			// round-trips as a comment. "#text" is skipped, since a child's text is already
			// written as its value.
			if( cname.charAt( 0 ) == '#' ) {
				if( cname.equals( "#text" ) )
					continue;
				else if( cname.equals( "#comment" ) ) {
					e = doc.createComment( cval );
					}
				else
					continue; // Don't know what this is.
				}
			else {
				e = doc.createElement( cname );
				// The value goes in as the first child text node, ahead of the nested elements
				// added next. That matches addXMLNode, which takes text only from the first child.
				e.appendChild( doc.createTextNode( cval ) );
				}
				
			configToXML( e, child[i] );
			xmlnode.appendChild( e );
			}
		}


	protected static void addXMLNode( ConfigElement cfg, Node n ) {
			// For an element, getNodeValue is null under the DOM. The value is set from its first
			// text child below.
			cfg.setName( n.getNodeName() );
			cfg.setValue( n.getNodeValue() );
			/*
			Process the attributes first.
			*/
			NamedNodeMap nodemap = n.getAttributes();

			// Only elements have attribute maps. Text and comment nodes return null and skip this
			// step.
			if( null != nodemap && nodemap.getLength() > 0 ) {
				for( int i = 0; i < nodemap.getLength(); i++ ) {
					Attribute attr = new Attribute();
					Node attrnode = nodemap.item( i );
					attr.name = attrnode.getNodeName();
					attr.value = attrnode.getNodeValue();
					cfg.addAttribute( attr );
					}
				}
			/*
			Process all the children.
			*/
			NodeList nl = n.getChildNodes();

			if( nl.getLength() > 0 ) {
				/*
				First check to see if there is text first.
				*/
				for( int i = 0; i < nl.getLength(); i++ ) {
					Node child = nl.item( i );
					
					// Only a leading text node becomes the value, and only if it has
					// non-whitespace text. Later text nodes, including whitespace between
					// elements, become "#text" children that configToXML skips on save.
					if( i == 0 && child.getNodeType() == Node.TEXT_NODE ) {
						String s = child.getNodeValue();
						if( s != null && s.trim().length() > 0 )
							cfg.setValue( child.getNodeValue() );
						}
     	 	 		else {
						// Every other child, including comments, becomes a nested ConfigDb named
						// after the node, e.g. "#comment", and keeps document order.
						ConfigDb db = new XMLConfigDb( child.getNodeName() );							
						addXMLNode( db, child );
						cfg.addElement( db );
						}
					}
				}
		}
	}
