/*
 * Converts between BER/DER-encoded ASN.1 bytes and an XML form, in both directions. Decoding reads
 * one tag-length-contents item after another from a ByteBuffer. The factory builds a Type subclass
 * for each known universal tag; constructed items recurse into their contents. The resulting tree
 * is rendered as XML under a "ber" root. Encoding parses the XML and builds Types from the element
 * names and attributes. Each constructed Type eagerly encodes its children into m_contents, so
 * writing the top-level list concatenates finished bytes. The shared static tables map XML element
 * names to tag numbers and class names to class numbers.
 */
package landavio.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

/**
 * ASN1 provides static methods that convert BER/DER encoded ASN.1 data to
 * XML and vice versa.  XML is a more human-readable format, though it is also
 * more verbose.<p>
 * 
 * BER (Basic Encoding Rules) and DER are nearly identical with DER
 * having stricter rules on how length is encoded, and BER also allowing
 * indefinite-length contents (marked by 0x00 0x00 sequences at the end of
 * them).
 */
public class ASN1 {
    /**
     * Indexed by the two-bit class number taken from a tag byte, so index 2 gives
     * "context-specific"; this is the inverse of m_classes.
     */
    private static final String[] m_ASN1Classes = {"universal", "application",
						   "context-specific", "private"};

    /**
     * Universal-class tag numbers that get a dedicated Type subclass; any other universal tag
     * falls back to the generic Type.
     */
    private static final int m_INTEGER = 2;
    private static final int m_BIT_STRING = 3;
    private static final int m_OCTET_STRING = 4;
    private static final int m_NULL = 5;
    private static final int m_OBJECT_IDENTIFIER = 6;
    private static final int m_SEQUENCE = 16;
    private static final int m_SET = 17;
    private static final int m_PRINTABLESTRING = 19;
    private static final int m_T61STRING = 20;
    private static final int m_IA5STRING = 22;
    private static final int m_UTCTIME = 23;

    /**
     * Maps the lowercase XML element name of each standard type to its universal tag number; the
     * capacity of 11 matches the 11 entries below.
     */
    private static final Hashtable m_tags = new Hashtable(11);
    private static final Hashtable m_classes;

    static {
	m_tags.put("integer", new Integer(m_INTEGER));
	m_tags.put("bit-string", new Integer(m_BIT_STRING));
	m_tags.put("octet-string", new Integer(m_OCTET_STRING));
	m_tags.put("null", new Integer(m_NULL));
	m_tags.put("object-identifier", new Integer(
						    m_OBJECT_IDENTIFIER));
	m_tags.put("sequence", new Integer(m_SEQUENCE));
	m_tags.put("set", new Integer(m_SET));
	m_tags.put("printablestring", new Integer(
						    m_PRINTABLESTRING));
	m_tags.put("t61string", new Integer(m_T61STRING));
	m_tags.put("ia5string", new Integer(m_IA5STRING));
	m_tags.put("utctime", new Integer(m_UTCTIME));

	m_classes = new Hashtable(4);
	m_classes.put("universal", new Integer(0));
	m_classes.put("application", new Integer(1));
	m_classes.put("context-specific", new Integer(2));
	m_classes.put("private", new Integer(3));
    }

    /**
     * Generates a canonically formatted XML string from the BER/DER
     * formatted <code>decoded</code> byte array.  The entire length of the
     * byte array is decoded.
     *
     * @exception IOException if an error occurs decoding.
     * @exception IllegalArgumentException if BER/DER is not strictly followed.
     */
    public static String decode(byte[] decoded) throws IOException,
						       IllegalArgumentException {
	// Wrapping starts at position 0 with the limit at the array length, so every byte of the array
	// is decoded.
	return ASN1.decode(ByteBuffer.wrap(decoded));
    }

    /**
     * Generates a canonically formatted XML string from the BER/DER
     * formatted <code>decoded</code> ByteBuffer.  The entire length of the
     * buffer is decoded.
     *
     * @exception IOException if an error occurs decoding.
     * @exception IllegalArgumentException if BER/DER is not strictly followed.
     * @see java.nio
     */
    public static String decode(ByteBuffer decoded) throws IOException,
	    IllegalArgumentException {
	// Parses from the buffer's current position up to its limit, not just the remaining count from
	// zero, then renders all the top-level items together as one XML document.
	Vector v = parseBERitems(decoded, decoded.limit());
	return ASN1.toXML(v);
    }

    /**
     * Inverse of decode.
     *
     * @exception XMLSyntaxException if <code>encoded</code> does not have
     * valid XML syntax.
     * @exception IllegalArgumentException if there are semantic XML errors of
     * if <code>encoded</code> is not in the expected XML format.
     */
    public static byte[] encode(String encoded)
	    throws IllegalArgumentException, XMLSyntaxException {
	// Only the children of the parsed document's root element become items; the root element's own
	// name is not checked.
	Vector v = ASN1.parseXMLitems(encoded);
	return ASN1.encode(v);
    }

    /*******************************
     BER decoding stuff begins here:
     *******************************/

    private static Vector parseBERitems(ByteBuffer decoded, int limit)
	    throws IOException, IllegalArgumentException {
	// Each parsed item consumes at least its tag and length bytes, so the loop always advances; a
	// truncated item makes ByteBuffer.get throw BufferUnderflowException.
	Vector items = new Vector();

	while (decoded.position()<limit)
	    items.add(ASN1.parseBERitem(decoded));

	return items;
    }

    private static Type parseBERitem(ByteBuffer decoded) throws IOException,
							IllegalArgumentException {
	// tag byte:
	byte b = decoded.get();
	// Example: tag byte 0x30 gives class 0 (bits 7-6), constructed (bit 5 set) and tag 16, a
	// universal SEQUENCE; 0xA0 gives class 2, constructed, tag 0.
	int klass = (b>>>6)&3;
	boolean isPrimitive = (b&0x20)==0;
	long tag = (b&0x1f);

	// Low five bits all set means the tag number follows in base-128 bytes.
	if (tag==0x1f) // tag encoded in more than one byte
	    tag = ASN1.parseBERbigEndianLongBase128(decoded);

	// length byte:
	b = decoded.get();

	long length;
	// Bit 7 clear means the byte itself is the length, 0 to 127, so it is never negative here;
	// otherwise the low seven bits count the length bytes, e.g. 0x82 0x01 0x00 gives 256.
	if ((b&0x80)==0) // short form (length not encoded in multiple bytes)
	    length = b;
	else // long form (big endian number up to 8 bytes long)
	    length = ASN1.parseBERbigEndianLongBase256(decoded, b&0x7f);

	// Rejects a declared length larger than the bytes left, before any array is allocated.
	if (length>decoded.remaining())
	    throw new IllegalArgumentException("BER decoding failed- length "
					       +length+" exceeds the "
					       +decoded.remaining()
					       +" bytes remaining.");

	byte[] contents = null; // lengths of zero meaningful, so handle 2 cases
	// Three cases: a positive length or a constructed definite zero length (length byte 0x00)
	// reads exactly length bytes; a constructed item whose length byte is 0x80 is indefinite; a
	// primitive of length 0 leaves contents null.
	if (length>0 || (!isPrimitive && b!=(byte)0x80)) // get definite length contents
	    decoded.get(contents=new byte[(int)length]);
	else if (!isPrimitive) {// get indefinite length contents
	    // For indefinite length the end is found by scanning nested items, then the buffer is
	    // rewound to copy the contents; length stays 0 from the zero-count long form.
	    int offset = decoded.position();
	    int end = ASN1.scanForBERendOfContents(decoded);
	    contents = new byte[end-offset];
	    decoded.position(offset);
	    decoded.get(contents);
	    // The two terminating zero bytes belong to this item but are not part of its contents.
	    decoded.get(); // skip 0x00
	    decoded.get(); // skip 0x00
	}

	return ASN1.getInstance(klass, tag, isPrimitive, length, contents);
    }

    private static long parseBERbigEndianLongBase128(ByteBuffer decoded)
	    throws IOException, IllegalArgumentException {
	// Allows at most 8 bytes, i.e. 56 value bits; a ninth continuation byte is rejected below.
	int count = Long.SIZE>>>3;

	long l = 0;
	byte b;

	while (count-->0) {
	    b = decoded.get();
	    // Each byte adds its low seven bits; a clear high bit marks the last byte. Example: 0x86
	    // 0x48 gives (6<<7)|0x48 = 840.
	    l = (l<<7)|(b&0x7f);
	    if ((b&0x80)==0x00)
		return l;
	}

	throw new IllegalArgumentException("BER decoding failed- expected a"
					   +" big endian integer of less then "
					   +(Long.SIZE>>>3)+" bytes.");
    }

    private static byte[] encodeBERbigEndianLongBase128(long l) {
	// The first loop counts how many 7-bit groups are needed; zero still takes one byte.
	int length = 0; long k=l;

	do {
	    ++length;
	    k = k>>>7;
	} while (k>0);

	byte[] bytes = new byte[length];

	// Fills from the end with every byte flagged as continued. Example: 840 gives 0x86 then 0xC8.
	do {
	    --length;
	    bytes[length] = (byte)((l&0x7fL)|0x80L);
	    l = l>>>7;
	} while (l>0);

	// Clears the continuation bit on the final byte, so 840 ends as 0x86 0x48 and 0 becomes the
	// single byte 0x00.
	bytes[bytes.length-1] &= 0x7f;

	return bytes;
    }

    private static long parseBERbigEndianLongBase256(ByteBuffer decoded,
	    int count) throws IOException, IllegalArgumentException {
	// Limits the count to the 8 bytes a long can hold; a count of 0, as in the indefinite 0x80
	// length byte, returns 0 without reading anything.
	if (count>(Long.SIZE>>>3))
	    throw new IllegalArgumentException("BER decoding failed- expected a"
					  +" big endian integer of less then "
					  +(Long.SIZE>>>3)+" bytes.");
	long l = 0;

	while ((count--)>0)
	    l = (l<<8)|(decoded.get()&0x000000ff); // unsigned byte value

	return l;
    }

    private static byte[] encodeBERbigEndianLongBase256(long l, int length) {
	// Fills from the last byte backwards; any leading bytes not reached stay zero, and callers
	// pass the exact size from logBase256.
	byte[] bytes = new byte[length];

	do {
	    --length;
	    bytes[length] = (byte)(l&0x00000000000000ff);
	    l = l>>>8;
	} while (l>0);

	return bytes;
    }

    private static int scanForBERendOfContents(ByteBuffer decoded)
	    throws IOException, IllegalArgumentException {
	while (true) {
	    // Two zero bytes at an item boundary end the contents; with the short-circuit, a non-zero
	    // first byte skips the second read.
	    int position = decoded.position();
	    if (decoded.get()==0 && decoded.get()==0)
		return position;
	    // Rewinds and skips a whole nested item, so zero bytes inside nested contents are never
	    // taken as the terminator.
	    decoded.position(position);
	    ASN1.parseBERitem(decoded);
	}
    }

    /*****************************
     XML encoding stuff begins here:
     *****************************/

    private static void addXMLElements(XMLElement parent, Vector items) {
	Enumeration e = items.elements();

	while (e.hasMoreElements())
	    parent.addChild(((Type)e.nextElement()).getXMLElement());
    }

    private static String toXML(Vector items) {
	// All top-level items become children of a single "ber" element so the output has one root.
	XMLElement root = new XMLElement(null, "ber"); // root element

	ASN1.addXMLElements(root, items);

	XPath p = new XPath(root);

	try {
	    // Any XPath exception from indenting is ignored, and the canonical XML is returned
	    // regardless.
	    p.indent("/", 1);
	}
	catch (XPathSyntaxException e) {}
	catch (XPathNotFoundException e) {}

	return p.getCanonicalXML();
    }

    /********************************
     XML decoding stuff begins here:
     ********************************/

    private static Vector parseXMLitems(String source)
						    throws XMLSyntaxException {
	return ASN1.parseXMLitems(XMLMessage.parse(source).getDocumentRoot());
    }

    private static Vector parseXMLitems(XMLElement parent)
					    throws IllegalArgumentException {
	Vector items = new Vector();

	// Children are taken in document order, which fixes the order of the encoded bytes.
	int count = parent.getNumChildren();

	for (int i=0; i<count; ++i)
	    items.add(ASN1.parseXMLitem(parent.getChild(i)));

	return items;
    }

    private static Type parseXMLitem(XMLElement element)
						throws IllegalArgumentException {
	String type = element.getElementName();
	String klass = null, tag = null;
	int length = -1;
	boolean isPrimitive = true;
	String value = null;
	String temp;

	// Only a generic "type" element carries explicit class and tag attributes; a named element
	// gets both from the m_tags lookup in the factory.
	if (type.equalsIgnoreCase("type")) {
	    klass = element.getAttribute("class");
	    tag = element.getAttribute("tag");
	}

	// An absent length stays -1, which encode replaces with the actual contents size.
	temp = element.getOptAttribute("length");
	if (temp!=null)
	    length = Integer.parseInt(temp);

	value = element.getOptAttribute("value");

	temp = element.getOptAttribute("constructed");
	// Boolean.valueOf accepts "true" in any case; any other text leaves the item primitive.
	if (temp!=null)
	    isPrimitive = !Boolean.valueOf(temp).booleanValue();

	return ASN1.getInstance(type, klass, tag, isPrimitive, length, value,
								element);
    }

    private static byte[] encode(Vector items) {
	// Top-level items are written back to back with no wrapper, mirroring how parseBERitems reads
	// them.
	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	Enumeration e = items.elements();

	while (e.hasMoreElements())
	    ((Type)e.nextElement()).encode(stream);

	return stream.toByteArray();
    }

    private static int logBase256(long value) {
	// Counts the bytes needed for a nonnegative value, with a minimum of one. Example: 256 takes
	// two shifts, giving 2; 0 gives 1.
	int count = 0;

	do {
	    value = (value>>>8);
	    ++count;
	} while (value>0);

	return count;
    }

    /*************************
     Type factory method calls:
     *************************/

    private static Type getInstance(int klass, long tag, boolean isPrimitive,
	    long length, byte[] contents)
	    throws IllegalArgumentException, IOException {
	Type a_type = null;

	// Only universal-class items are matched against the known tags, so application,
	// context-specific and private items always become the generic Type.
	if (klass==0) {
	    switch ((int)tag) {
	    case m_INTEGER:
		a_type = new IntegerType(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_BIT_STRING:
		a_type = new BitString(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_OCTET_STRING:
		a_type = new OctetString(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_NULL:
		a_type = new Null(klass, tag, isPrimitive, length, contents);
		break;
	    case m_OBJECT_IDENTIFIER:
		a_type = new ObjectIdentifier(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_SEQUENCE:
		a_type = new Sequence(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_SET:
		a_type = new Set(klass, tag, isPrimitive, length, contents);
		break;
	    case m_PRINTABLESTRING:
		a_type = new PrintableString(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_T61STRING:
		a_type = new T61String(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_IA5STRING:
		a_type = new IA5String(klass, tag, isPrimitive, length,
								contents);
		break;
	    case m_UTCTIME:
		a_type = new UTCTime(klass, tag, isPrimitive, length,
								contents);
	    }
	}

	// Also covers universal tags not in the switch, which are then written as "type" elements with
	// class "universal".
	if (a_type==null) // any other class or tag
	    a_type = new Type(klass, tag, isPrimitive, length, contents);

	return a_type;
    }

    private static Type getInstance(String type, String klass_s, String tag_s,
	    boolean isPrimitive, long length, String value, XMLElement element)
	    throws IllegalArgumentException {
	long tag;
	int klass;

	// Lowercasing makes element names such as "SEQUENCE" match the lowercase m_tags keys.
	type = type.toLowerCase();

	if (!type.equals("type")) {
	    //  universal class standard type
	    Integer i = (Integer)m_tags.get(type);
	    if (i==null)
		throw new IllegalArgumentException("Unknown ASN.1 universal"
		   + " type tag: " + type);
	    tag = i.intValue();
	    klass = 0;
	}
	else { // non-universal type
	    // The class attribute is looked up as written, so only the exact lowercase class names are
	    // accepted.
	    Integer i = (Integer)m_classes.get(klass_s);
	    if (i==null)
		throw new IllegalArgumentException("Unknown ASN.1 type"
						   + " class: " + klass_s);
	    klass = i.intValue();
	    if (tag_s==null)
		throw new IllegalArgumentException("Required ASN.1 type"
						   + " tag missing.");
	    // A non-numeric tag throws NumberFormatException, which is itself an
	    // IllegalArgumentException.
	    tag = Long.parseLong(tag_s);
	}

	Type a_type = null;

	if (klass==0) {
	    switch ((int)tag) {
	    case m_INTEGER:
		a_type = new IntegerType(type, klass, tag, isPrimitive, length,
								value, element);
		break;
	    case m_BIT_STRING:
		a_type = new BitString(type, klass, tag, isPrimitive, length,
								value, element);
		break;
	    case m_OCTET_STRING:
		a_type = new OctetString(type, klass, tag, isPrimitive, length,
								value, element);
		break;
	    case m_NULL:
		a_type = new Null(type, klass, tag, isPrimitive, length, value,
						element);
		break;
	    case m_OBJECT_IDENTIFIER:
		a_type = new ObjectIdentifier(type, klass, tag, isPrimitive,
						length, value, element);
		break;
	    case m_SEQUENCE:
		// SEQUENCE and SET are always built as constructed, whatever the constructed attribute
		// said.
		isPrimitive = false;
		a_type = new Sequence(type, klass, tag, isPrimitive, length,
							     value, element);
		break;
	    case m_SET:
		isPrimitive = false;
		a_type = new Set(type, klass, tag, isPrimitive, length, value,
							    element);
		break;
	    case m_PRINTABLESTRING:
		a_type = new PrintableString(type, klass, tag, isPrimitive,
						length, value, element);
		break;
	    case m_T61STRING:
    	        a_type = new T61String(type, klass, tag, isPrimitive, length,
							    value, element);
		break;
	    case m_IA5STRING:
    	        a_type = new IA5String(type, klass, tag, isPrimitive, length,
							    value, element);
		break;
	    case m_UTCTIME:
    	        a_type = new UTCTime(type, klass, tag, isPrimitive, length,
							    value, element);
	    }
	}

	if (a_type==null) // any other class or tag
	    a_type = new Type(type, klass, tag, isPrimitive, length, value,
								element);

	return a_type;
    }

    /*********************************************************************
     These inner classes share Type.encode(ByteArrayOutputStream).
     Type parses constructed contents into m_collection.
     For primitive types read from XML, m_value must generate m_contents;
     for primitive types read from BER, m_contents generates m_value.
     Type handles everything else.
     *********************************************************************/

    private static class Type {
	/**
	 * Class number 0-3, as stored in the top two bits of the tag byte.
	 */
	int m_class;
	long m_tag;
	boolean m_isPrimitive;
	/**
	 * Declared length; 0 for indefinite BER items, -1 for XML items without a length attribute
	 * until encode computes it.
	 */
	long m_length;
	byte[] m_contents; // null for no data or BER decoded constructed items
	/**
	 * Element name for XML output; null on generic items read from BER, which are then shown as
	 * "type" with class and tag.
	 */
	String m_name;
	Vector m_collection; // null if this item is primitive
	String m_value; // null if this item is constructed

	/**
	 * Used to construct from the BER encoded format.
	 */
	Type(int klass, long tag, boolean isPrimitive, long length,
					byte[] contents)
			throws IOException, IllegalArgumentException {
	    m_class = klass;
	    m_tag = tag;
	    m_isPrimitive = isPrimitive;
	    m_length = length;

	    m_contents = contents;

	    if (m_class<0 || m_class>3)
		throw new IllegalArgumentException("Invalid ASN.1 class: "
						    + m_class);

	    // Constructed contents are parsed at once into child items, and the raw bytes are dropped,
	    // so m_collection alone represents them.
	    if (!isPrimitive) {
		ByteBuffer temp = ByteBuffer.wrap(m_contents);
		m_collection = ASN1.parseBERitems(temp, temp.limit());
		m_contents = null;
	    }
	    else
		m_collection = null;

	    m_name = null;
	    m_value = null;
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	Type(String type, int klass, long tag, boolean isPrimitive, long length,
			String value, XMLElement element)
					    throws IllegalArgumentException {
	    m_name = type;
	    m_class = klass;
	    m_tag = tag;
	    m_isPrimitive = isPrimitive;
	    m_length = length;

	    m_value = value;

	    if (m_class<0 || m_class>3)
		throw new IllegalArgumentException("Invalid ASN.1 class: "
						    + m_class);

	    // Children are built and encoded immediately, so this item's m_contents already holds
	    // their bytes before encode runs.
	    if (!isPrimitive) {
		m_collection = ASN1.parseXMLitems(element);
		m_contents = ASN1.encode(m_collection);
	    }
	    else {
		// A primitive takes its bytes from Base64 element text; subclasses with a value attribute
		// then overwrite m_contents from m_value.
		String temp = element.getTrimmedData();
		if (temp==null || temp.length()==0)
		    m_contents = null;
		else
		    m_contents = Base64.decode(temp);
		m_collection = null;
	    }
	}

	XMLElement getXMLElement() {
	    XMLElement element;

	    if (m_name==null) {
		element = new XMLElement(null, "type");
		element.addAttribute("class", ASN1.m_ASN1Classes[m_class]);
		element.addAttribute("tag", Long.toString(m_tag));
	    }
	    else // universal class standard type
		element = new XMLElement(null, m_name);

	    // A length of 0 or -1 is omitted, so indefinite and unspecified lengths both reappear as
	    // -1 when the XML is read back.
	    if (m_length>0)
		element.addAttribute("length", Long.toString(m_length));

	    if (!m_isPrimitive)
		element.addAttribute("constructed", "true");

	    // A decoded value takes priority over child elements, which take priority over raw Base64
	    // data; only one form is written.
	    if (m_value!=null)
		element.addAttribute("value", m_value);
	    else if (m_collection!=null)
		ASN1.addXMLElements(element, m_collection);
	    else if (m_contents!=null)
		element.setData(Base64.encode(m_contents));

	    return element;
	}

	void encode(ByteArrayOutputStream stream) {
	    try {
		// class and primitive/constructed bit:
		byte b = (byte)(m_class<<6);
		if (!m_isPrimitive)
		    b |= 0x20;

		// tag:
		if (m_tag<0x1f)
		    stream.write((byte)(b|m_tag));
		else { // tag requires more than one byte
		    stream.write((byte)(b|0x1f));
		    stream.write(ASN1.encodeBERbigEndianLongBase128(m_tag));
		}

		// length:
		if (m_length==-1)
		    m_length = (m_contents!=null) ? m_contents.length : 0L;
		if (m_length<0x80) // short form
		    stream.write((byte)m_length);
		else { // long form
		    // Example: length 300 needs 2 bytes, so 0x82 0x01 0x2C is written.
		    int l = ASN1.logBase256(m_length);

		    stream.write((byte)(0x80|l));
		    stream.write(ASN1.encodeBERbigEndianLongBase256(m_length, l));
		}

		if (m_contents!=null) {
		    stream.write(m_contents);
		    // A zero length with non-empty contents gets two zero bytes after the contents.
		    if (m_length==0 && m_contents.length>0) { // terminate indefinite length
			stream.write(0x00);
			stream.write(0x00);
		    }
		}
	    }
	    catch (IOException e) {
		throw new IllegalStateException(
				    "ByteArrayOutputStream error: "+e);
	    }
	}
    }

    private static class BitString extends Type {
	/**
	 * Count of padding bits in the last contents byte, held in the first contents byte.
	 */
	int m_unused;

	BitString(int a_class, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(a_class, tag, isPrimitive, length, contents);

	    if (isPrimitive) {
		// The leading count byte is zeroed so BigInteger reads the bits as a positive number; then
		// the padding bits are divided away. Example: 0x04 0xF0 gives 240/16 = 15, value "f".
		m_unused = m_contents[0]&0x0f;
		m_contents[0] = 0x00;
		BigInteger b = new BigInteger(m_contents);
		if (m_unused>0)
		    b = b.divide(BigInteger.valueOf(1<<m_unused));
		m_value = b.toString(16);
		// Left-pads with zeros to the number of hex digits needed for the significant bits:
		// (1*8-4+3)/4 = 1 digit for the example above.
		while (m_value.length()<((m_contents.length-1)*8-m_unused+3)/4)
		    m_value = "0"+m_value;
		// Restores the count byte so m_contents can be re-encoded unchanged.
		m_contents[0] = (byte)m_unused;
	    }

	    m_name = "bit-string";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	BitString(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);

	    // The unused attribute is required here; a missing one fails in getAttribute or parseInt.
	    m_unused = Integer.parseInt(element.getAttribute("unused"));

	    BigInteger b = new BigInteger(m_value, 16);
	    if (m_unused>0)
		b = b.multiply(BigInteger.valueOf(1<<m_unused));
	    byte[] temp = b.toByteArray();
	    // Keeps room for the leading count byte. Example: "f" with 4 unused gives 240, toByteArray
	    // [0x00,0xF0], size max(2,2) = 2, and contents become 0x04 0xF0.
	    int size = Math.max((m_value.length()*4+m_unused)/8+1,
				temp[0]==0x00 ? temp.length : temp.length+1);
	    m_contents = new byte[size];
	    // Right-aligns the bytes so any extra leading bytes stay zero before the count is stored.
	    System.arraycopy(temp, 0, m_contents, size-temp.length,
			     temp.length);

	    m_contents[0] = (byte)m_unused;
	}

	XMLElement getXMLElement() {
	    XMLElement element = super.getXMLElement();

	    if (m_value!=null)
		element.addAttribute("unused", Integer.toString(m_unused));

	    return element;
	}
    }

    private static class IntegerType extends Type {

	IntegerType(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);

	    // Contents are read as two's complement, so 0x00 0xFF gives "ff" and 0xFF gives "-1".
	    BigInteger b = new BigInteger(m_contents);
	    m_value = b.toString(16);

	    m_name = "integer";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	IntegerType(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);

	    // toByteArray gives the minimal two's-complement form, so "-1" becomes 0xFF and "ff"
	    // becomes 0x00 0xFF.
	    m_contents = new BigInteger(m_value, 16).toByteArray();
	}
    }

    private static class T61String extends Type {

	T61String(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);

	    // ISO-8859-1 maps each byte to one char and back, so any byte string survives the round
	    // trip; a primitive with no contents gets an empty string.
	    if (isPrimitive)
		m_value = new String(m_contents!=null ? m_contents : new byte[0],
				     "ISO-8859-1");

	    m_name = "t61string";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	T61String(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);

	    try {
		// The getBytes call throws UnsupportedEncodingException only if the charset is
		// unavailable, and ISO-8859-1 is a standard charset.
		m_contents = m_value.getBytes("ISO-8859-1");
	    }
	    catch (UnsupportedEncodingException e) {
		throw new IllegalStateException("ISO-8859-1 unsupported: "+e);
	    }
	}
    }

    private static class PrintableString extends T61String {

	PrintableString(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);
	    // Decoding and encoding are inherited from T61String; only the element name differs.
	    m_name = "printablestring";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	PrintableString(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);
	}
    }

    private static class IA5String extends T61String {

	IA5String(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);
	    // Shares the byte-per-char conversion of T61String; only the element name differs.
	    m_name = "ia5string";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	IA5String(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);
	}
    }

    private static class UTCTime extends T61String {

	UTCTime(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);
	    // Shares the byte-per-char conversion of T61String; only the element name differs.
	    m_name = "utctime";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	UTCTime(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);
	}
    }

    private static class OctetString extends Type {

	OctetString(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);

	    // No value is decoded, so the bytes appear as Base64 element text in XML.
	    m_name = "octet-string";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	OctetString(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);
	}
    }

    private static class ObjectIdentifier extends Type {

	ObjectIdentifier(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);

	    StringBuffer sb = new StringBuffer();

	    // The first base-128 number packs the first two arcs as first*40+second; a first arc above
	    // 1 takes the rest. Example: 0x2A = 42 gives "1.2", and 0x55 = 85 gives "2.5".
	    ByteBuffer temp = ByteBuffer.wrap(m_contents);
	    long b = ASN1.parseBERbigEndianLongBase128(temp);
	    long first = Math.min(b/40, 2);
	    sb.append(Long.toString(first));
	    sb.append(".");
	    sb.append(Long.toString(b-first*40));

	    if (temp.position()<temp.limit()) {

		long l;

		// Each remaining base-128 number is one further arc, e.g. 0x86 0x48 appends ".840".
		do {
		    l = ASN1.parseBERbigEndianLongBase128(temp);
		    sb.append(".");
		    sb.append(Long.toString(l));
		} while (temp.position()<temp.limit());
	    }

	    m_value = sb.toString();

	    m_name = "object-identifier";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	ObjectIdentifier(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);

	    ByteArrayOutputStream out = new ByteArrayOutputStream();

	    // Arcs may be separated by dots or spaces.
	    StringTokenizer tokens = new StringTokenizer(m_value, " .");

	    if (tokens.countTokens()<2)
		throw new IllegalArgumentException("Invalid ASN.1 OID value: "
							    +m_value);  

	    long l = Long.parseLong(tokens.nextToken());
	    // The first arc may not exceed 2, and when it is 0 or 1 the second arc must be 39 or less,
	    // matching the packing used when decoding.
	    if (l>2)
		throw new IllegalArgumentException("Invalid ASN.1 OID value: "
							    +m_value);
	    else {
		long k = Long.parseLong(tokens.nextToken());
		if (k>39 && l<2)
		    throw new IllegalArgumentException("Invalid ASN.1 OID"
							   +" value: "+m_value);
		else {
		    // Example: "1.2.840" packs 1*40+2 = 42 into 0x2A, then appends 0x86 0x48 for 840.
		    byte[] first = encodeBERbigEndianLongBase128(l*40+k);
		    out.write(first, 0, first.length);
		}
	    }

	    while (tokens.hasMoreTokens()) { // remaining arcs
		long j = Long.parseLong(tokens.nextToken());
		if (j<0)
		    throw new IllegalArgumentException("Invalid ASN.1 OID"
							   +" value: "+m_value);
		else {
		    try {
			out.write(encodeBERbigEndianLongBase128(j));
		    }
		    catch (IOException e) {
			throw new IllegalStateException(
					    "ByteArrayOutputStream error: "+e);
		    }
		}
	    }

	    // This replaces any Base64 data the base constructor read from the element text.
	    m_contents = out.toByteArray();
	}
    }

    private static class Null extends Type {

	Null(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);

	    // Any contents present are kept as raw bytes and written back as Base64 text.
	    m_name = "null";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	Null(String type, int klass, long tag, boolean isPrimitive, long length,
			String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);
	}
    }

    private static class Sequence extends Type {

	Sequence(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);

	    // Children were already parsed into m_collection by the base constructor.
	    m_name = "sequence";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	Sequence(String type, int klass, long tag, boolean isPrimitive,
			long length, String value, XMLElement element)
					    throws IllegalArgumentException {
	    // The factory forces this to be constructed, so the base constructor always parses child
	    // elements here.
	    super(type, klass, tag, isPrimitive, length, value, element);
	}
    }

    private static class Set extends Type {

	Set(int klass, long tag, boolean isPrimitive, long length,
				byte[] contents)
			throws IllegalArgumentException, IOException {
	    super(klass, tag, isPrimitive, length, contents);

	    // Child order is kept as read; nothing is sorted here.
	    m_name = "set";
	}

	/**
	 * Used to construct from the XML guaranteed valid syntax.
	 */
	Set(String type, int klass, long tag, boolean isPrimitive, long length,
			String value, XMLElement element)
					    throws IllegalArgumentException {
	    super(type, klass, tag, isPrimitive, length, value, element);
	}
    }
}
