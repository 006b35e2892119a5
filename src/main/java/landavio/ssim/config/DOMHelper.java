/*
 * Wraps one shared Xerces DOMParser and the Xerces serializer: it parses a file, an InputSource or
 * a string into a Document, writes a Document to a file, a string or a Writer with fixed
 * formatting, and creates empty documents. Each method is static synchronized, so parses and saves
 * run one at a time. Each parse replaces the parser's current document, and every getDocument
 * variant returns that latest result.
 */
package landavio.ssim.config;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMHelper
{
  /**
   * A single parser instance is reused by every parse; the class-level lock keeps calls from
   * overlapping on it.
   */
  static DOMParser parser = new DOMParser();

  static
  {
    // don't resolve external entities in parsed documents
    try {
      // Runs once at class load and applies to every later parse.
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // feature not supported by this parser; keep its defaults
    }
  }

  /** 
   * Static method for getting the DOM Document for a given file.
   */
  public static synchronized Document getDocument(String filename) 
    throws SAXException, IOException
  {
    // The filename is passed as a system identifier, so it is resolved as a URI or path by the
    // parser.
    parser.parse(filename);
    
    return parser.getDocument();
  }

  public static synchronized Document getDocument(InputSource source)
    throws SAXException, IOException
  {
    parser.parse(source);
    
    return parser.getDocument();
  }

  public static synchronized Document getDocumentFromString(String buffer)
    throws SAXException, IOException
  {
    InputSource is = new InputSource(new StringReader(buffer));
    parser.parse(is);
    return parser.getDocument();
  }

  public static synchronized void saveToFile(Document doc, String filename)
    throws IOException
  {
    // The file is written as UTF-8, matching the XML declaration. The writer is closed even when
    // serialization throws.
    Writer writer = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
    try {
      saveDocument(doc, writer);
    } finally {
      writer.close();
    }
  }

  public static synchronized String saveToString(Document doc)
    throws IOException
  {
    StringWriter stringwriter = new StringWriter();
    saveDocument(doc, stringwriter);
    return stringwriter.toString();
  }
  
  public static synchronized void saveDocument(Document doc, Writer writer)
    throws IOException
  {
    //
    // construct a XMLSerializer
    //
    OutputFormat format = new OutputFormat(doc);
    // Output uses CRLF line endings, lines of up to 80 characters and a two-space indent.
    format.setLineSeparator("\r\n");
    format.setLineWidth(80);
    format.setIndenting(true);
    format.setIndent(2);
    XMLSerializer serializer = new XMLSerializer(writer, format);
    
    serializer.serialize(doc);
  }

  public static synchronized Document newDocument(String root_element_name)
  {
    DOMImplementationImpl docimpl = new org.apache.xerces.dom.DOMImplementationImpl();
    // Creates a document with no namespace and no doctype, containing only the named root element.
    Document doc = docimpl.createDocument(null, root_element_name, null);
    return doc;
  }

  void test(Document document)
  {
    // fail unless the implementation supports traversal
    if (!document.isSupported("Traversal", "2.0"))
      throw new RuntimeException("This DOM Document does not support Traversal");
  }
}
