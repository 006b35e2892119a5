package landavio.sigobj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import landavio.io.IOUtils;
import landavio.util.ASCIIString;
import landavio.util.Base64;
import landavio.xml.XMLElement;

/**
 *   Class for performing serialization logic for instantiation and restoration
 *   of objects providing version support.
 */
public class SigSerialization {

    /**
     *   Attribute name indicating that the stored value was null.
     */
    private static final String IS_NULL_AN = "IsNull";

    /**
     *   When storing array values, the stored members will be placed under this
     *   element name.
     */
    private static final String ARRAY_MEMBER_EN = "Entry";

    /**
     *   Attribute specifying whether the contents of an indexed array were ordered
     *   or not
     */
    private static final String IS_ORDERED_AN = "ordered";

    /**
     *   Attribute name for indicating the index number of a corresponding
     *   string encoded list/array.
     */
    private static final String ORDER_INDEX_AN = "index";

    /**
     * This attribute indicates that the root XMLElement passed to readXML() should
     * have a different element name when returned by readXML.  This is used
     * by writeXML().
     */
    private static final String RETRORE_NAME_TO = "RestoreName";

    /**
     *   Attribute name for storing the fully qualified class name of a Serializable
     *   objects SigSerObjectFactory
     */
    private static final String FACTORY_AN = "FactoryClass";

    /**
     *   Attribute name for storing the fully qualified class name of a Serializable
     *   object itself.
     */
    private static final String INSTANCE_TYPE_AN = "serInstanceType";

    /**
     *   Attribute name for storing the fully qualified class name of a Serializable
     *   objects component class.
     */
    private static final String ARRAY_CLASS = "ArrayClass";

    /**
     *   Prefix to indicate a particular prepended value is numeric
     */
    private static final String INDEX_PREPEND = "I";

    /**
     *   Attribute name for storing a compression indication on a particular element
     */
    private static final String COMPRESSED_AN = "isCompressed";

    /**
     *   Attribute name for the Java type a version entry belongs to
     */
    private static final String J_TYPE_AN = "jType";

    /**
     *   Attribute name used for indication the actual version in dicated in a SigObjVer
     */
    private static final String VER_AN = "version";

    /**
     *   Element name used for storing version information on an XMLEntity
     */
    private static final String VERSION_EN = "SigObjVer";

    /**
     *   Short XML conversion optimization.  Offset for index
     */
    private static final int I_TO_A_OFFSET = 256;

    /**
     *   Short XML conversion optimization.  Range of values to convert
     */
    private static final int I_TO_A_RANGE = 512;

    /**
     *   Prestored string values for optimizing short XML descriptors
     */
    private static final String[] I_TO_A_STRS = new String[I_TO_A_RANGE];

    /**
     *   Create cache of scriptor to string values.
     */
    static {
        // This block precedes the factory-map initializer, so static initialization fills the
        // table before any other static code in the class can call iToA.
        for (int i = 0; i < I_TO_A_RANGE; i++)
        {
            // Slot i holds the decimal text of i - 256, so slot 0 is "-256" and slot 511 is "255".
            // iToA relies on this offset matching I_TO_A_OFFSET.
            I_TO_A_STRS[i] = Integer.toString(i - I_TO_A_OFFSET);
        }
    }

    /**
     *   Primary factory class cache
     */
    private static SigSerObjectFactoryMap s_cache;

    /**
     *   Primary ClassLoader for the system
     */
    private static ClassLoader s_defLoader;

    /**
     *   Static initializer
     */
    static
    {
        // Fetch location classloader
        s_cache = new SigSerObjectFactoryMap(true);
        // s_cache is always a plain SigSerObjectFactoryMap here, so this is the loader that loaded
        // that class. readObjectFrom substitutes it whenever a caller passes a null loader.
        s_defLoader = s_cache.getClass().getClassLoader();
    }

    /**
     *  Compresses the target element and its contents.
     * @param elementToCompress The XMLElement to compress
     * @throws SigSerializationException Exception compressing the data
     */
    public static final void compress(XMLElement elementToCompress) throws SigSerializationException {
        // A minimum of 0 means any element with children or data is compressed, however little
        // gzip saves.
        compress(elementToCompress, 0);
    }

    /**
     *  Compresses the target element and its contents.
     * @param elementToCompress The XMLElement to compress
     * @param minSz Minimum compressed size required for the compression to be applied
     * @throws SigSerializationException Exception compressing the data
     */
    public static final void compress(XMLElement elementToCompress, int minSz)
         throws SigSerializationException {
        // Null elements, and elements with neither children nor trimmed data, are left untouched
        // and gain no isCompressed attribute.
        if (elementToCompress == null)
            return;
        int numChildren = elementToCompress.getNumChildren();
        if (numChildren == 0 && elementToCompress.getTrimmedData() == null)
            return;

        // The wrapper's own name is never read back. decompress looks only for the "children" and
        // "data" elements beneath it, matched ignoring case, so these two names must stay in step
        // with decompress.
        XMLElement copyElement = new XMLElement(null, "foo");

        if (numChildren > 0) {
            XMLElement copyChildren = new XMLElement(null, "children");
            copyElement.addChild(copyChildren);
            for (int i = 0; i < numChildren; i++) {
                copyChildren.addChild(elementToCompress.getChild(i));
            }
        }

        if (elementToCompress.getTrimmedData() != null) {
            XMLElement copyData = new XMLElement(null, "data");
            // The untrimmed data is stored, although the presence check above uses the trimmed
            // form.
            copyData.setData(elementToCompress.getData());
            copyElement.addChild(copyData);
        }


        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gOut = new GZIPOutputStream(baos);

            copyElement.printXML(gOut);

            // finish() writes the gzip trailer into baos. Bytes taken before it would form an
            // incomplete stream that GZIPInputStream cannot read back.
            gOut.finish();
            gOut.flush();

            byte[] bytes = baos.toByteArray();
            // When the compressed output is smaller than minSz, the element is left as it was. The
            // comparison uses the raw gzip size, before Base64 adds about a third; for example,
            // 300 gzip bytes become 400 characters.
            if (bytes.length < minSz) {
                return;
            }
            String compressedString = Base64.encode(bytes);

            baos.close();

            // Existing children and data are dropped only here, after the encoded text is ready.
            elementToCompress.removeAllChildren();
            elementToCompress.setData(compressedString);
            // This attribute is what isCompressed and decompress key on. Without it, the Base64
            // text would read back as ordinary data.
            elementToCompress.setAttribute(COMPRESSED_AN, "true");
        } catch (Exception ex) {
            // Any failure, including I/O from printXML, surfaces as a SigSerializationException
            // with the original exception as its cause.
            throw new SigSerializationException("Exception compressing data", ex);
        }
    }

    /**
     *   Is the passed in element compressed.
     * @param element XMLElement to check
     * @return true if isCompressed is set as attribute
     */
    public static final boolean isCompressed(XMLElement element) {
        // Only a case-insensitive "true" counts. A missing attribute or any other value means not
        // compressed.
        String at = element.getOptAttribute(COMPRESSED_AN);
        if (at != null && "true".equalsIgnoreCase(at))
            return true;
        return false;
    }

    /**
     *  Decompresses the target element and its contents.
     * @param element XMLElement to decompress
     * @return true if decompression was performed
     * @throws SigSerializationException Exception decompressing the data
     */
    public static final boolean decompress(XMLElement element) throws SigSerializationException {
        // Elements without the marker are left alone and false is returned, so this can be called
        // on any element.
        if (!isCompressed(element)) {
            return false;
        }
        try {
            String compressedStr = element.getTrimmedData();

            // A compressed element with no payload is reset to no children and no data, and still
            // reports success.
            if (compressedStr == null || "".equals(compressedStr)) {
                element.removeAllChildren();
                element.setData(null);
                return true;
            }

            // This reverses compress: Base64 text to gzip bytes, then to the wrapper element
            // written there.
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(compressedStr));

            GZIPInputStream gIn = new GZIPInputStream(bais);

            XMLElement compressedElement = XMLElement.fromInputStream(gIn);

            element.setData(null);
            for (int i = 0; i < compressedElement.getNumChildren(); i++) {
                XMLElement xml = compressedElement.getChild(i);

                // Existing children are replaced only when the payload holds a "children" element.
                // Without one, the current children stay.
                if (xml.getElementName().equalsIgnoreCase("children")) {
                    element.removeAllChildren();

                    element.copyAllChildren(xml);
                } else if (xml.getElementName().equalsIgnoreCase("data")) {
                    element.setData(xml.getData());
                }
            }

            element.removeAttribute(COMPRESSED_AN);
            IOUtils.close(gIn);
            IOUtils.close(bais);
            return true;
        } catch (Exception ex) {
            throw new SigSerializationException("Exception decompressing data", ex);
        }
    }

    /**
     *   Write an int value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value  int value to store
     */
    public static final void writeInt(XMLElement parent, String elementName, int value) {
        writeSingleValue(parent, elementName, iToA(value));
    }

    /**
     *   Read an int from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def int default value
     * @return int value
     * @throws NumberFormatException For Parsing Problems
     */
    public static final int readInt(XMLElement parent, String elementName, int def)
         throws NumberFormatException {
        String strValue = readSingleValue(parent, elementName);
        // A missing element, or one whose trimmed data is null, yields def. Text that is not a
        // decimal int throws NumberFormatException. IsNull is not checked, since writeInt never
        // sets it.
        return strValue == null ? def : Integer.parseInt(strValue);
    }

    /**
     *   Write an int[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values int[] to store
     */
    public static final void writeIntArray(XMLElement parent, String dataMemberName, int[] values) {
        // A null array passes length 0, so the five-argument form only marks the element as null.
        writeIntArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write an int[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values int[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeIntArray(XMLElement parent, String dataMemberName, int[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        // A null array gets IsNull="true" and no data, so readIntArray can tell null from empty.
        // Otherwise every value is followed by one space, e.g. {1, -2} becomes "1 -2 ", and an
        // empty range becomes "". start + len must not run past the array, or
        // ArrayIndexOutOfBoundsException is thrown.
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    buf.append(iToA(values[start + i]));
                    buf.append(" ");
                }
            }
            arrayHolder.setData(buf.toString());
        }

        // Writing the same member twice passes the new content to the existing child through
        // replace, instead of appending a second element of that name.
        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read an int array from an instance Object
     * @param parent Object parent
     * @param elementName String element name
     * @param def int[] default value
     * @return int[]
     * @throws NumberFormatException For parsing Issues
     */
    public static final int[] readIntArray(XMLElement parent, String elementName, int[] def)
         throws NumberFormatException, SigSerializationException {
        // There are three outcomes: no such element gives def, IsNull gives null, and empty data
        // gives a zero-length array. A token that is not an int throws NumberFormatException.
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }

        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        int[] ret = new int[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = Integer.parseInt(strVals[i]);
        }

        return ret;
    }

    /**
     *   Write a boolean value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value  boolean value to store
     */
    public static final void writeBoolean(XMLElement parent, String elementName, boolean value) {
        writeSingleValue(parent, elementName, value == true ? "true" : "false");
    }

    /**
     *   Read an boolean from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def boolean default value
     * @return boolean value
     */
    public static final boolean readBoolean(XMLElement parent, String elementName, boolean def) {
        String strValue = readSingleValue(parent, elementName);
        // Boolean.valueOf treats only a case-insensitive "true" as true. Any other stored text
        // reads as false rather than throwing.
        return strValue == null ? def : Boolean.valueOf(strValue).booleanValue();
    }

    /**
     *   Write an boolean[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values boolean[] to store
     */
    public static final void writeBooleanArray(XMLElement parent, String dataMemberName, boolean[] values) {
        writeBooleanArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write an boolean[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values boolean[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeBooleanArray(XMLElement parent, String dataMemberName, boolean[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    buf.append(values[start + i] ? "true" : "false");
                    buf.append(" ");
                }
            }
            arrayHolder.setData(buf.toString());
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read an boolean array from an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def boolean[] default value
     * @return boolean[]
     */
    public static final boolean[] readBooleanArray(XMLElement parent, String elementName, boolean[] def) {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }

        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        boolean[] ret = new boolean[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            // Only the first character is checked, so "t", "T" and "tx" all read as true, unlike
            // readBoolean, which needs the whole word.
            ret[i] = strVals[i].charAt(0) == 't' || strVals[i].charAt(0) == 'T';
        }

        return ret;
    }

    /**
     *   Write a char to a specific name under an instance objects XMLElement
     * @param parent XMLElement parent
     * @param elementName the element name
     * @param value char value
     */
    public static final void writeChar(XMLElement parent, String elementName, char value) {
        // The char is stored as its numeric code, e.g. 'A' as "65".
        writeSingleValue(parent, elementName, iToA(value));
    }

    /**
     *   Read an char from an element in an specific  XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def char default value
     * @return char value
     */
    public static final char readChar(XMLElement parent, String elementName, char def)
         throws NumberFormatException {
        String strValue = readSingleValue(parent, elementName);
        // The parsed int is cast to char, keeping only its low 16 bits; "65" reads back as 'A'.
        return strValue == null ? def : (char) Integer.parseInt(strValue);
    }

    /**
     *   Write a char[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values char[] to store
     */
    public static final void writeCharArray(XMLElement parent, String dataMemberName, char[] values) {
        writeCharArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write a char[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values char[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeCharArray(XMLElement parent, String dataMemberName, char[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    // Storing numeric codes keeps space and other whitespace characters from being
                    // split apart by the space-separated format on read.
                    buf.append(iToA(values[start + i]));
                    buf.append(" ");
                }
            }

            arrayHolder.setData(buf.toString());
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read an char array from an instance Object
     * @param parent Object state parent
     * @param elementName String element name
     * @param def char[] default value
     * @return char[]
     */
    public static final char[] readCharArray(XMLElement parent, String elementName, char[] def)
         throws NumberFormatException, SigSerializationException {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }

        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        char[] ret = new char[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            // Each code is narrowed to char in the same way as readChar.
            ret[i] = (char) Integer.parseInt(strVals[i]);
        }

        return ret;
    }

    /**
     *   Write a byte value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value  byte value to store
     */
    public static final void writeByte(XMLElement parent, String elementName, byte value) {
        // Byte.toString gives -128 to 127, the range Byte.parseByte accepts on read.
        writeSingleValue(parent, elementName, Byte.toString(value));
    }

    /**
     *   Read a byte from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def byte default value
     * @return byte value
     */
    public static final byte readByte(XMLElement parent, String elementName, byte def)
         throws NumberFormatException {
        String strValue = readSingleValue(parent, elementName);
        // Byte.parseByte throws NumberFormatException for text outside -128 to 127.
        return strValue == null ? def : Byte.parseByte(strValue);
    }

    /**
     *   Write an byte[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values byte[] to store
     */
    public static final void writeByteArray(XMLElement parent, String dataMemberName, byte[] values) {
        writeByteArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write an byte[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values byte[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeByteArray(XMLElement parent, String dataMemberName, byte[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    buf.append(Byte.toString(values[start + i]));
                    buf.append(" ");
                }
            }
            arrayHolder.setData(buf.toString());
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read an byte array from an instance Object
     * @param parent Object parent
     * @param elementName String element name
     * @param def byte[] default value
     * @return byte[]
     */
    public static final byte[] readByteArray(XMLElement parent, String elementName, byte[] def) {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        byte[] ret = new byte[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = Byte.parseByte(strVals[i]);
        }

        return ret;
    }

    /**
     *   Write a short value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value  short value to store
     */
    public static final void writeShort(XMLElement parent, String elementName, short value) {
        // The short widens to int for iToA. readShort throws if the stored number falls outside
        // the short range.
        writeSingleValue(parent, elementName, iToA(value));
    }

    /**
     *   Read a short from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def short default value
     * @return short value
     */
    public static final short readShort(XMLElement parent, String elementName, short def)
         throws NumberFormatException {
        String strValue = readSingleValue(parent, elementName);
        // Short.parseShort rejects values outside -32768 to 32767 with NumberFormatException.
        return strValue == null ? def : Short.parseShort(strValue);
    }

    /**
     *   Write a short[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values short[] to store
     */
    public static final void writeShortArray(XMLElement parent, String dataMemberName, short[] values) {
        writeShortArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write a short[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values short[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeShortArray(XMLElement parent, String dataMemberName, short[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    buf.append(iToA(values[start + i]));
                    buf.append(" ");
                }
            }

            arrayHolder.setData(buf.toString());
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read an short array from an instance Object
     * @param parent Object parent
     * @param elementName String element name
     * @param def short[] default value
     * @return short[]
     */
    public static final short[] readShortArray(XMLElement parent, String elementName, short[] def)
            throws NumberFormatException, SigSerializationException {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }

        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        short[] ret = new short[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = Short.parseShort(strVals[i]);
        }

        return ret;
    }

    /**
     *   Write a long value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value  long value to store
     */
    public static final void writeLong(XMLElement parent, String elementName, long value) {
        writeSingleValue(parent, elementName, Long.toString(value));
    }

    /**
     *   Read a long from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def long default value
     * @return long value
     */
    public static final long readLong(XMLElement parent, String elementName, long def)
         throws NumberFormatException {
        String strValue = readSingleValue(parent, elementName);
        return strValue == null ? def : Long.parseLong(strValue);
    }

    /**
     *   Write an long[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values long[] to store
     */
    public static final void writeLongArray(XMLElement parent, String dataMemberName, long[] values) {
        writeLongArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write an long[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values long[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeLongArray(XMLElement parent, String dataMemberName, long[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    buf.append(Long.toString(values[start + i]));
                    buf.append(" ");
                }
            }
            arrayHolder.setData(buf.toString());
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read a long array from an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def long[] default value
     * @return long[]
     */
    public static final long[] readLongArray(XMLElement parent, String elementName, long[] def)
         throws NumberFormatException, SigSerializationException {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }

        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        long[] ret = new long[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = Long.parseLong(strVals[i]);
        }

        return ret;
    }

    /**
     *   Write a float value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value  float value to store
     */
    public static final void writeFloat(XMLElement parent, String elementName, float value) {
        // Float.toString output, including "NaN" and "Infinity", is accepted by Float.parseFloat
        // on read.
        writeSingleValue(parent, elementName, Float.toString(value));
    }

    /**
     *   Read a float from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def float default value
     * @return float value
     */
    public static final float readFloat(XMLElement parent, String elementName, float def)
         throws NumberFormatException {
        String strValue = readSingleValue(parent, elementName);
        return strValue == null ? def : Float.parseFloat(strValue);
    }

    /**
     *   Write an float[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values float[] to store
     */
    public static final void writeFloatArray(XMLElement parent, String dataMemberName, float[] values) {
        writeFloatArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write an float[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values float[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeFloatArray(XMLElement parent, String dataMemberName, float[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    buf.append(Float.toString(values[start + i]));
                    buf.append(" ");
                }
            }
            arrayHolder.setData(buf.toString());
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read a float array from an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def float[] default value
     * @return float[]
     */
    public static final float[] readFloatArray(XMLElement parent, String elementName, float[] def)
            throws NumberFormatException, SigSerializationException {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }

        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        float[] ret = new float[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = Float.parseFloat(strVals[i]);
        }

        return ret;
    }

    /**
     *   Write a double value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value  double value to store
     */
    public static final void writeDouble(XMLElement parent, String elementName, double value) {
        // Double.toString output, including "NaN" and "Infinity", is accepted by
        // Double.parseDouble on read.
        writeSingleValue(parent, elementName, Double.toString(value));
    }

    /**
     *   Read a double from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def double default value
     * @return double value
     */
    public static final double readDouble(XMLElement parent, String elementName, double def)
         throws NumberFormatException {
        String strValue = readSingleValue(parent, elementName);
        return strValue == null ? def : Double.parseDouble(strValue);
    }

    /**
     *   Write an double[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values double[] to store
     */
    public static final void writeDoubleArray(XMLElement parent, String dataMemberName, double[] values) {
        writeDoubleArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write an double[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values double[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeDoubleArray(XMLElement parent, String dataMemberName, double[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                for (int i = 0; i < len; i++) {
                    buf.append(Double.toString(values[start + i]));
                    buf.append(" ");
                }
            }
            arrayHolder.setData(buf.toString());
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read a double array from an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def double[] default value
     * @return double[]
     */
    public static final double[] readDoubleArray(XMLElement parent, String elementName, double[] def)
            throws NumberFormatException, SigSerializationException {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
        double[] ret = new double[strVals.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = Double.parseDouble(strVals[i]);
        }

        return ret;
    }

    /**
     *   Write a String value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param dataMemberName String element name
     * @param elementValue  String value to store
     */
    public static final void writeString(XMLElement parent, String dataMemberName, String elementValue) {
        writeString(parent, dataMemberName, elementValue, false);
    }

    /**
     *   Write a String value to specified instance XMLElement
     * @param parent XMLElement parent
     * @param dataMemberName String element name
     * @param elementValue  String value to store
     * @param mayBeMultiline indicates that the value may need to contain line breaks
     */
    public static final void writeString(XMLElement parent, String dataMemberName, String elementValue, boolean mayBeMultiline) {
        XMLElement child = new XMLElement(null, dataMemberName);
        child.setTerseOutput(true);
        child.setUnindentedData(mayBeMultiline);
        if (writeIfNull(child, elementValue)) {
            child.setData(elementValue);
        }

        XMLElement oldChild = parent.getOptChild(dataMemberName);
        if (oldChild != null) {
            oldChild.replace(child);
            // The flags are reapplied to oldChild because that element, not child, is the one left
            // in parent.
            oldChild.setTerseOutput(true);
            oldChild.setUnindentedData(mayBeMultiline);
        } else {
            parent.addChild(child);
        }
    }

    /**
     *   Read a String from an element in an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param defaultValue String default value
     * @return String value
     */
    public static final String readString(XMLElement parent, String elementName, String defaultValue) {
        XMLElement element = getChildNoException(parent, elementName);
        if (element == null)
            return defaultValue;

        if (wasNull(element)) {
            return null;
        }

        // An element present without data reads as "". This keeps an empty string distinct from
        // null, which is marked with IsNull.
        if (element.getTrimmedData() == null) {
            return "";
        }

        return element.getTrimmedData();
    }

    /**
     *   Write a String[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values String[] to store
     */
    public static final void writeStringArray(XMLElement parent, String dataMemberName, String[] values) {
        writeStringArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length, false);
    }

    /**
     *   Write a String[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values String[] to store
     * @param mayBeMultiline indicates that the value may need to contain line breaks
     */
    public static final void writeStringArray(XMLElement parent, String dataMemberName, String[] values, boolean mayBeMultiline) {
        writeStringArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length, mayBeMultiline);
    }

    /**
     *   Write a String[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values String[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeStringArray(XMLElement parent, String dataMemberName, String[] values, int start, int len) {
        writeStringArray(parent, dataMemberName, values, start, len, false);
    }

    /**
     *   Write a String[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values String[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     * @param mayBeMiltiline indicates that the value may need to contain line breaks
     */
    public static final void writeStringArray(XMLElement parent, String dataMemberName, String[] values, int start, int len, boolean mayBeMiltiline) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            // Each member gets its own Entry child, so strings may contain spaces, unlike the
            // primitive arrays. A null member is an Entry carrying IsNull.
            for (int i = start; i < start + len; i++) {
                XMLElement arrayMemberElement = new XMLElement(null, ARRAY_MEMBER_EN);
                arrayMemberElement.setTerseOutput(true);
                arrayMemberElement.setUnindentedData(mayBeMiltiline);

                if (writeIfNull(arrayMemberElement, values[i])) {
                    arrayMemberElement.setData(values[i]);
                }

                arrayHolder.addChild(arrayMemberElement);
            }
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
            // Only the terse flag is reapplied to the surviving holder. The unindented flag for
            // each member sits on its own Entry child.
            oldHolder.setTerseOutput(true);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read a String array from an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def String[] default value
     * @return String[]
     */
    public static final String[] readStringArray(XMLElement parent, String elementName, String[] def)
         throws SigSerializationException {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        // Every child counts as a member regardless of its name, so the holder should contain only
        // Entry elements.
        String[] ret = new String[arrayHolder.getNumChildren()];

        for (int i = 0; i < ret.length; i++) {
            XMLElement arrayMemberElement = arrayHolder.getChild(i);
            // Member order follows child order. Null members come back null and empty ones as "".
            ret[i] = wasNull(arrayMemberElement) ? null : (arrayMemberElement.getTrimmedData() == null ? "" : arrayMemberElement.getTrimmedData());
        }

        return ret;
    }

    /**
     *   Write a ASCIIString object to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the value
     * @param elementValue ASCIIString value
     */
    public static final void writeASCIIString(XMLElement parent, String dataMemberName, ASCIIString elementValue) {
        XMLElement child = new XMLElement(null, dataMemberName);
        if (writeIfNull(child, elementValue)) {
            child.setData(elementValue.toString());
        }

        XMLElement oldChild = parent.getOptChild(dataMemberName);
        if (oldChild != null) {
            oldChild.replace(child);
        } else {
            parent.addChild(child);
        }
    }

    /**
     *   Read a ASCIIString value from an element in an instance object
     * @param parent Object parent
     * @param elementName String element name
     * @param defaultValue ASCIIString default value
     * @return ASCIIString value
     */
    public static final ASCIIString readASCIIString(XMLElement parent, String elementName, ASCIIString defaultValue) {
        XMLElement element = getChildNoException(parent, elementName);
        if (element == null)
            return defaultValue;

        if (wasNull(element)) {
            return null;
        }

        if (element.getTrimmedData() == null) {
            // An element without data reads as an empty ASCIIString, kept distinct from the IsNull
            // case above.
            return new ASCIIString();
        }

        return new ASCIIString(element.getTrimmedData());
    }

    /**
     *   Write a ASCIIString[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values ASCIIString[] to store
     */
    public static final void writeASCIIStringArray(XMLElement parent, String dataMemberName, ASCIIString[] values) {
        writeASCIIStringArray(parent, dataMemberName, values, 0, values == null ? 0 : values.length);
    }

    /**
     *   Write a ASCIIString[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param values ASCIIString[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeASCIIStringArray(XMLElement parent, String dataMemberName, ASCIIString[] values, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, values)) {
            for (int i = start; i < start + len; i++) {
                XMLElement arrayMemberElement = new XMLElement(null, ARRAY_MEMBER_EN);

                // A null member becomes an Entry with IsNull; others store toString() as data.
                if (writeIfNull(arrayMemberElement, values[i])) {
                    arrayMemberElement.setData(values[i].toString());
                }

                arrayHolder.addChild(arrayMemberElement);
            }
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Read a ASCIIString array from an instance XMLElement
     * @param parent Object parent
     * @param elementName String element name
     * @param def ASCIIString[] default value
     * @return ASCIIString[]
     */
    public static final ASCIIString[] readASCIIStringArray(XMLElement parent, String elementName, ASCIIString[] def)
         throws SigSerializationException {
        XMLElement arrayHolder = getChildNoException(parent, elementName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        ASCIIString[] ret = new ASCIIString[arrayHolder.getNumChildren()];

        for (int i = 0; i < ret.length; i++) {
            XMLElement arrayMemberElement = arrayHolder.getChild(i);
            ret[i] = wasNull(arrayMemberElement) ? null : new ASCIIString(arrayMemberElement.getTrimmedData());
        }

        return ret;
    }

    /**
     *   Write a Properties object to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the value
     * @param target Properties to write
     */
    public static final void writeProperties(XMLElement parent, String dataMemberName, Properties target) {
        XMLElement child = new XMLElement(null, dataMemberName);
        if (writeIfNull(child, target)) {
            // propertyNames also walks the defaults of target, and getProperty resolves them.
            // Defaults are therefore written as ordinary mappings and come back as plain entries.
            // An entry whose value is not a String returns null from getProperty and is skipped.
            Enumeration en = target.propertyNames();
            String key = "", value = "";
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                value = target.getProperty(key);

                if (key != null && value != null) {
                    // Each mapping is a "Prop" element, with the key in its Key attribute and the
                    // value as data.
                    XMLElement propertyMapping = new XMLElement(null,"Prop");
                    propertyMapping.setAttribute("Key", key);
                    propertyMapping.setData(value);

                    child.addChild(propertyMapping);
                }
            }
        }

        XMLElement oldChild = parent.getOptChild(dataMemberName);
        if (oldChild != null) {
            oldChild.replace(child);
        } else {
            parent.addChild(child);
        }
    }

    /**
     *   Read a Properties object from an instance object.
     * @param parent Object parent
     * @param dataMemberName String element name
     * @param def Properties default value
     * @return Properties value
     */
    public static final Properties readProperties(XMLElement parent, String dataMemberName, Properties def) {
        XMLElement propertiesHolder = getChildNoException(parent, dataMemberName);

        if (propertiesHolder == null) {
            return def;
        }

        if (wasNull(propertiesHolder)) {
            return null;
        }

        // The result has no defaults; everything read back is a plain entry.
        Properties ret = new Properties();
        for (int i = 0; i < propertiesHolder.getNumChildren(); i++) {
            XMLElement mapping = propertiesHolder.getChild(i);

            String key = mapping.getOptAttribute("Key");
            // Child names are not checked. Mappings without a Key attribute or with an empty key
            // are skipped, as are mappings whose trimmed data is null.
            if (key == null || "".equals(key))
                continue;

            String value = mapping.getTrimmedData();

            if (value != null) {
                ret.setProperty(key, value);
            }
        }

        return ret;
    }

    /**
     *   Write a XMLElement object directly to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the value
     * @param target XMLElement to write
     */
    public static final void writeXML(XMLElement parent, String dataMemberName, XMLElement target) {
        XMLElement oldChild = parent.getOptChild(dataMemberName);

        XMLElement child = null;

        if (target == null) {
            child = new XMLElement(null, dataMemberName);
            // A null target is stored as an empty element marked IsNull, which readXML returns as
            // null.
            writeIfNull(child, null);
        } else {
            // A target whose name differs from dataMemberName is copied under dataMemberName, and
            // its own name is kept in RestoreName so readXML can give it back. When the names
            // already match, target itself is handed to replace or addChild.
            if (!dataMemberName.equals(target.getElementName())) {
                child = new XMLElement(null, dataMemberName);
                child.replace(target);
                child.setElementName(dataMemberName);
                child.addAttribute(RETRORE_NAME_TO, target.getElementName());
            } else {
                child = target;
            }
        }

        if (oldChild != null) {
            oldChild.replace(child);
        } else {
            parent.addChild(child);
        }
    }

    /**
     *   Read a XMLElement object directly from an instance object.
     * @param parent Object parent
     * @param dataMemberName String element name
     * @param def XMLElement default value
     * @return XMLElement
     */
    public static final XMLElement readXML(XMLElement parent, String dataMemberName, XMLElement def) {
        XMLElement element = getChildNoException(parent, dataMemberName);
        if (element == null) {
            return def;
        }

        if (wasNull(element)) {
            return null;
        }

        // This undoes the renaming in writeXML: the returned element takes the recorded name and
        // loses the RestoreName attribute. Without that attribute, the stored element itself is
        // returned.
        String restoreNameTo = getAttributeNoException(element, RETRORE_NAME_TO);
        if (restoreNameTo != null) {
            restoreNameTo = restoreNameTo.trim();
            XMLElement ret = new XMLElement(null, restoreNameTo);
            ret.replace(element);
            ret.setElementName(restoreNameTo);

            ret.removeAttribute(RETRORE_NAME_TO);
            return ret;
        } else {
            return element;
        }
    }

    /**
     *   Set version information
     * @param target parent
     * @param jType Class
     * @param version version value
     */
    public static final void setVersionInfo(XMLElement target, Class jType, int version) {
        // The entry is keyed by the fully qualified name from getName().
        setVersionInfo(target, jType.getName(), version);
    }

    /**
     *   Set version information
     * @param target parent
     * @param jType class name
     * @param version version value
     */
    public static final void setVersionInfo(XMLElement target, String jType, int version) {
        // An existing entry for jType is updated in place. Otherwise a new SigObjVer child is
        // appended to target.
        XMLElement child = findVersionChildElement(target, jType);
        if (child == null) {
            child = new XMLElement(null, VERSION_EN);
            child.setTerseOutput(true);
            child.setAttribute(J_TYPE_AN, jType);
            target.addChild(child);
        }

        child.setAttribute(VER_AN, iToA(version));
    }

    /**
     *   Get version information
     * @param target XMLElement
     * @param jType Class
     * @return int version, or -1 if none is stored
     * @throws NumberFormatException tthrown for integer value corruption
     */
    public static final int getVersionInfo(XMLElement target, Class jType)
         throws NumberFormatException {
        return getVersionInfo(target, jType.getName());
    }

    /**
     *   Get version information
     * @param target XMLElement
     * @param jType class name
     * @return int version, or -1 if none is stored
     * @throws NumberFormatException tthrown for integer value corruption
     */
    public static final int getVersionInfo(XMLElement target, String jType)
         throws NumberFormatException {
        // Returns -1 when there is no entry or it has no version attribute, so a stored version of
        // -1 cannot be told apart from none. Version text that is not an int throws
        // NumberFormatException.
        XMLElement retElement = findVersionChildElement(target, jType);
        if (retElement != null) {
            String verString = retElement.getOptAttribute(VER_AN);
            if (verString != null) {
                return Integer.parseInt(verString);
            }
        }

        return -1;
    }

    /**
     *   Remove version information
     * @param target XMLElement parent
     * @param jType class name
     * @return true if version information was found and removed
     */
    public static final boolean removeVersionInfo(XMLElement target, String jType) {
        XMLElement doomed = findVersionChildElement(target, jType);
        if (doomed != null) {
            target.removeChild(doomed);
        }

        return doomed != null;
    }

    /**
     *   Find the version element for the given type within the given XMLElement
     * @param target XMLElement instance element
     * @param jType class name
     * @return XMLElement child
     */
    private static final XMLElement findVersionChildElement(XMLElement target, String jType) {
        int numChildren = target.getNumChildren();

        for (int i = 0; i < numChildren; i++) {
            XMLElement child = target.getChild(i);

            // The element name is matched ignoring case, but jType must match exactly. The first
            // matching child wins.
            if (child.getElementName().equalsIgnoreCase(VERSION_EN)) {
                String type = child.getOptAttribute(J_TYPE_AN);
                if (type != null && type.equals(jType)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     *   Write an object to an instance XMLElement
     * @param parent parent
     * @param dataMemberName element name
     * @param target SigSerObject to write
     */
    public static final void writeObject(XMLElement parent, String dataMemberName, SigSerObject target) {
        XMLElement child = new XMLElement(null, dataMemberName);
        child.setTerseOutput(true);

        // A null target yields an element marked IsNull and nothing else.
        writeObjectInto(child, target);

        XMLElement oldChild = parent.getOptChild(dataMemberName);
        if (oldChild != null) {
            oldChild.replace(child);
        } else {
            parent.addChild(child);
        }
    }

    /**
     *   Write a SigSerObject into a blank an include all information
     * @param targetHolder XMLElemnt to write into
     * @param target Object to write
     */
    private static void writeObjectInto(XMLElement targetHolder, SigSerObject target) {
        if (writeIfNull(targetHolder, target)) {
            // serInstanceType is always recorded. FactoryClass is added only when the factory
            // differs from the instance class. On read, getFactoryNameFromXML falls back to
            // serInstanceType, so a class that names itself as its factory is instantiated as the
            // factory.
            targetHolder.setAttribute(INSTANCE_TYPE_AN, target.getClass().getName());

            if (!target.getClass().getName().equals(target.getFactoryClassName())) {
                targetHolder.setAttribute(FACTORY_AN, target.getFactoryClassName());
            }
            target.writeTo(targetHolder);
        }
    }

    /**
     *   Read the object type of a given member of a state object
     * @param parent Object
     * @param dataMemberName element name
     * @return String class name
     */
    public static final String readObjectType(XMLElement parent, String dataMemberName) {
        // Returns null for a missing element, an IsNull element, or one without serInstanceType.
        return readObjectTypeDirect(parent.getOptChild(dataMemberName));
    }

    /**
     *   Read the object type of a given member of a state object
     * @param element XMLElement
     * @return String class name
     */
    public static final String readObjectTypeDirect(XMLElement element) {
        if (element == null) {
            return null;
        }
        if (wasNull(element)) {
            return null;
        }

        return element.getOptAttribute(INSTANCE_TYPE_AN);
    }

    /**
     *   Get XMLElement for a given member of a state object
     * @param parent Object
     * @param dataMemberName element name
     * @return XMLElement
     */
    public static final XMLElement getObjectXML(XMLElement parent, String dataMemberName) {
        return parent.getOptChild(dataMemberName);
    }

    /**
     *   Read an object from an instance Object under a particular element
     * @param parent parent
     * @param dataMemberName Name of the element to store the value
     * @param def default object
     */
    public static final SigSerObject readObject(XMLElement parent, String dataMemberName, SigSerObject def)
         throws SigSerializationException {
        XMLElement element = parent.getOptChild(dataMemberName);
        // Uses the shared default factory map and the default loader.
        return readObjectFrom(element, def, s_cache, s_defLoader);
    }

    /**
     *   Read a SigSerObject from a particular childHolder entity
     * @param childHolder XMLElemnt child to read from
     * @param def default object
     * @param factoryMapping SigSerObjectFactoryMap factory mapping
     * @param loader specific class loader, or null for parent class loader
     * @return SigSerObject Restored object
     * @throws SigSerializationException Issue restoring object
     */
    private static final SigSerObject readObjectFrom(XMLElement childHolder, SigSerObject def, SigSerObjectFactoryMap factoryMapping, ClassLoader loader)
         throws SigSerializationException {
        if (childHolder == null) {
            return def;
        }

        if (wasNull(childHolder)) {
            return null;
        }

        // A null loader or map falls back to the shared defaults, so the public overloads may pass
        // null for either one.
        ClassLoader useLoader = loader == null ? s_defLoader : loader;
        SigSerObjectFactoryMap useMap = factoryMapping == null ? s_cache : factoryMapping;
        // The factory is chosen from the XML (FactoryClass, else serInstanceType). It then
        // restores the object with the same loader that was used to find it.
        return getFactory(childHolder, useLoader, useMap).restore(childHolder, useLoader);
    }

    /**
     *   Read an object from an instance Object under a particular element
     * @param parent parent
     * @param dataMemberName Name of the element to store the value
     * @param def default object
     * @param loader specific class loader, or null for parent class loader
     */
    public static final SigSerObject readObject(XMLElement parent, String dataMemberName, SigSerObject def, ClassLoader loader)
         throws SigSerializationException {
        XMLElement element = parent.getOptChild(dataMemberName);
        return readObjectFrom(element, def, s_cache, loader);
    }

    /**
     *   Read an object from an instance Object under a particular element
     * @param parent parent
     * @param dataMemberName Name of the element to store the value
     * @param def default object
     * @param factoryMapping SigSerObjectFactoryMap factory mapping
     */
    public static final SigSerObject readObject(XMLElement parent, String dataMemberName, SigSerObject def, SigSerObjectFactoryMap factoryMapping)
         throws SigSerializationException {
        XMLElement element = parent.getOptChild(dataMemberName);
        return readObjectFrom(element, def, factoryMapping, s_defLoader);
    }

    /**
     *   Read an object from an instance Object under a particular element
     * @param parent parent
     * @param dataMemberName Name of the element to store the value
     * @param def default object
     * @param factoryMapping SigSerObjectFactoryMap factory mapping
     * @param loader specific class loader, or null for parent class loader
     */
    public static final SigSerObject readObject(XMLElement parent, String dataMemberName, SigSerObject def, SigSerObjectFactoryMap factoryMapping, ClassLoader loader)
         throws SigSerializationException {
        XMLElement element = parent.getOptChild(dataMemberName);
        return readObjectFrom(element, def, factoryMapping, loader);
    }

    /**
     *   Write a SigSerObject[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param targets SigSerObject[] to store
     */
    public static final void writeObjectArray(XMLElement parent, String dataMemberName, SigSerObject[] targets) {
        writeObjectArray(parent, dataMemberName, targets, 0, targets == null ? 0 : targets.length);
    }

    /**
     *   Write a SigSerObject[] to an instance Object under a particular element
     * @param parent XMLElement parent
     * @param dataMemberName Name of the element to store the array
     * @param targets SigSerObject[] to store
     * @param start starting index of array to store
     * @param len number of elements to store
     */
    public static final void writeObjectArray(XMLElement parent, String dataMemberName, SigSerObject[] targets, int start, int len) {
        XMLElement arrayHolder = new XMLElement(null, dataMemberName);
        arrayHolder.setTerseOutput(true);
        if (writeIfNull(arrayHolder, targets)) {
            // ArrayClass records the runtime component type of targets, not the declared
            // SigSerObject[]. A Foo[] passed in as SigSerObject[] is restored as a Foo[]. It is
            // written even for an empty range, because readObjectArrayImpl refuses a holder
            // without it.
            arrayHolder.setAttribute(SigSerialization.ARRAY_CLASS, targets.getClass().getComponentType().getName());
            for (int i = start; i < start + len; i++) {
                XMLElement newChild = new XMLElement(null, SigSerialization.ARRAY_MEMBER_EN);
                // Each member is an Entry child carrying its own type and factory attributes, or
                // IsNull for a null member, so one array may mix subclasses.
                writeObjectInto(newChild, targets[i]);
                arrayHolder.addChild(newChild);
            }
        }

        XMLElement oldHolder = parent.getOptChild(dataMemberName);
        if (oldHolder != null) {
            oldHolder.replace(arrayHolder);
        } else {
            parent.addChild(arrayHolder);
        }
    }

    /**
     *   Get the ArrayClass attribute value of a specific element in a given serializable object.
     * @param parent XMLElement
     * @param dataMemberName Name of the element to store the array
     * @return String component class name of the array, or null if not available
     */
    public static final String readObjectArrayArrayClass(XMLElement parent, String dataMemberName) {
        return readObjectArrayArrayClassDirect(parent.getOptChild(dataMemberName));
    }

    /**
     *   Get the ArrayClass attribute value of a specific element in a given serializable object.
     * @param arrayHolder XMLElement custom data holder
     * @return String component class name of the array, or null if not available
     */
    public static final String readObjectArrayArrayClassDirect(XMLElement arrayHolder) {
        if (arrayHolder == null) {
            return null;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        return arrayHolder.getOptAttribute(SigSerialization.ARRAY_CLASS);
    }

    /**
     *   Read the values of an ObjectArray
     * @param parent XMLElement values parent
     * @param dataMemberName String element name
     * @return XMLElement[] of members of the array, or null if not an array
     */
    public static final XMLElement[] readObjectArrayElements(XMLElement parent, String dataMemberName) {
        return readObjectArrayElementsDirect(parent.getOptChild(dataMemberName));
    }

    /**
     *   Read the values of an ObjectArray directly.
     * @param arrayHolder XMLElement custom data holder
     * @return XMLElement[] of members of the array, or null if not an array
     */
    public static final XMLElement[] readObjectArrayElementsDirect(XMLElement arrayHolder) {
        if (arrayHolder == null) {
            return null;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        int numChildren = arrayHolder.getNumChildren();
        ArrayList retList = new ArrayList(numChildren);
        for (int i = 0; i < numChildren; i++) {
            XMLElement potentialChild = arrayHolder.getChild(i);
            // Only Entry children count, matched ignoring case, so other children of the holder
            // are skipped. Unlike readObjectArrayImpl, no ArrayClass is needed here.
            if (potentialChild.getElementName().equalsIgnoreCase(SigSerialization.ARRAY_MEMBER_EN)) {
                retList.add(potentialChild);
            }
        }

        return (XMLElement[]) retList.toArray(new XMLElement[retList.size()]);
    }

    /**
     *   Read a SigSerObject[] from an instance XMLElement
     * @param parent XMLElement parent
     * @param dataMemberName String element name
     * @param def SigSerObject[] default value
     * @return SigSerObject[]
     */
    public static final SigSerObject[] readObjectArray(XMLElement parent, String dataMemberName, SigSerObject[] def)
         throws SigSerializationException {
        XMLElement arrayHolder = parent.getOptChild(dataMemberName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        // Missing and null holders are settled before the implementation runs, so ArrayClass is
        // required only for a non-null array.
        return readObjectArrayImpl(arrayHolder, dataMemberName, def, s_cache, s_defLoader);
    }

    /**
     *   Read a SigSerObject from an instance XMLElement
     * @param parent XMLElement parent
     * @param dataMemberName String element name
     * @param def SigSerObject[] default value
     * @param factoryMapping SigSerObjectFactoryMap factory mapping
     * @return SigSerObject[]
     */
    public static final SigSerObject[] readObjectArray(XMLElement parent, String dataMemberName, SigSerObject[] def, SigSerObjectFactoryMap factoryMapping)
         throws SigSerializationException {
        XMLElement arrayHolder = parent.getOptChild(dataMemberName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        return readObjectArrayImpl(arrayHolder, dataMemberName, def, factoryMapping, s_defLoader);
    }

    /**
     *   Read a SigSerObject from an instance XMLElement
     * @param parent XMLElement parent
     * @param dataMemberName String element name
     * @param def SigSerObject[] default value
     * @param loader specific class loader, or null for parent class loader
     * @return SigSerObject[]
     */
    public static final SigSerObject[] readObjectArray(XMLElement parent, String dataMemberName, SigSerObject[] def, ClassLoader loader)
         throws SigSerializationException {
        XMLElement arrayHolder = parent.getOptChild(dataMemberName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        return readObjectArrayImpl(arrayHolder, dataMemberName, def, s_cache, loader);
    }

    /**
     *   Read a SigSerObject from an instance XMLElement
     * @param parent XMLElement parent
     * @param dataMemberName String element name
     * @param def SigSerObject[] default value
     * @param factoryMapping SigSerObjectFactoryMap factory mapping
     * @param loader specific class loader, or null for parent class loader
     * @return SigSerObject[]
     */
    public static final SigSerObject[] readObjectArray(XMLElement parent, String dataMemberName, SigSerObject[] def, SigSerObjectFactoryMap factoryMapping, ClassLoader loader)
         throws SigSerializationException {
        XMLElement arrayHolder = parent.getOptChild(dataMemberName);

        if (arrayHolder == null) {
            return def;
        }
        if (wasNull(arrayHolder)) {
            return null;
        }

        return readObjectArrayImpl(arrayHolder, dataMemberName, def, factoryMapping, loader);
    }

    /**
     *   Internal implementation to read a SigSerObject from an instance XMLElement
     * @param arrayHolder XMLElement parent
     * @param dataMemberName String element name
     * @param def SigSerObject[] default value
     * @param factoryMapping SigSerObjectFactoryMap factory mapping
     * @param loader specific class loader, or null for parent class loader
     * @return SigSerObject[]
     */
    private static final SigSerObject[] readObjectArrayImpl(XMLElement arrayHolder, String dataMemberName, SigSerObject[] def, SigSerObjectFactoryMap factoryMapping, ClassLoader loader)
         throws SigSerializationException {
        String classOfArray = arrayHolder.getOptAttribute(SigSerialization.ARRAY_CLASS);
        if (classOfArray == null) {
            // Without ArrayClass the array type cannot be rebuilt, so the document is rejected.
            throw new SigSerializationException("Array class undefined.  Document corrupted?");
        }

        // Restore each array entry into a list.
        int numChildren = arrayHolder.getNumChildren();
        ArrayList retList = new ArrayList(numChildren);
        for (int i = 0; i < numChildren; i++) {
            XMLElement potentialChild = arrayHolder.getChild(i);
            // Members are restored first, in child order; non-Entry children are skipped. A null
            // member stays null in the result.
            if (potentialChild.getElementName().equalsIgnoreCase(SigSerialization.ARRAY_MEMBER_EN)) {
                retList.add(readObjectFrom(potentialChild, null, factoryMapping, loader));
            }
        }

        SigSerObject[] ret = null;

        // Class.forName with false loads the component class without running its static
        // initializers.
        try {
            // Create an array of the stored component class
            Class componentClass = Class.forName(classOfArray, false, loader);
            // The check keeps the array within the SigSerObject hierarchy, which the cast below
            // needs. This exception is caught by the catch below and rewrapped, so callers see the
            // "Unable to create an array" message with it as the cause.
            if (!SigSerObject.class.isAssignableFrom(componentClass)) {
                throw new SigSerializationException("Array class " + classOfArray + " is not a SigSerObject type");
            }
            ret = (SigSerObject[]) Array.newInstance(componentClass, retList.size());
        } catch (Exception ex) {
            throw new SigSerializationException("Unable to create an array of class " + classOfArray, ex);
        }

        // ret is exactly retList.size() long, so toArray fills it in place. A restored object not
        // assignable to the component class makes this throw ArrayStoreException, which is outside
        // the try above and is not wrapped.
        retList.toArray(ret);
        return ret;
    }

    /**
     *   This call flushes the default serialization factory map cache
     */
    public static void flushFactoryMap() {
        // Hand-registered mappings are cleared as well. Later reads recreate factories by
        // reflection through whatever loader is in use.
        s_cache.clear();
    }

    /**
     *   This call will the given factory mapped to the given class name
     * @param name String name of the class
     * @param factory SigSerObjectFactory
     * @return SigSerObjectFactory last mapping
     */
    public static SigSerObjectFactory mapFactoryToClassName(String name, SigSerObjectFactory factory) {
        // Registers into the shared default map used by the readObject and readObjectArray
        // overloads without a map argument. A map passed in explicitly is not affected.
        return s_cache.map(name, factory);
    }

    /**
     *   Get the factory class name of the specified XMLElement entry
     * @param element XMLElement xml entry
     * @return String factory class name, falling back to the instance type
     * @throws SigSerializationException no factory class defined
     */
    private static String getFactoryNameFromXML(XMLElement element)
         throws SigSerializationException
    {
        // FactoryClass wins and serInstanceType is the fallback. This matches writeObjectInto,
        // which omits FactoryClass when the class is its own factory. With neither attribute the
        // document is rejected rather than guessed.
        String factoryName = element.getOptAttribute(FACTORY_AN);

        if (factoryName == null) {
            factoryName = element.getOptAttribute(INSTANCE_TYPE_AN);
            if (factoryName == null) {
                throw new SigSerializationException("No Factory class defined.  Document corruption?");
            }
        }

        return factoryName;
    }

    /**
     *   Return the factory mapped to the class name provided.  Will create the factory using the given loader
     *   if no mapping is found
     * @param element XMLElement mapping to a factory
     * @param loader ClassLoader to use to create the factory instance
     * @param map SigSerObjectFactoryMap currently set of factories
     * @return SigSerObjectFactory
     * @throws SigSerializationException unable to access factory
     */
    private static SigSerObjectFactory getFactory(XMLElement element, ClassLoader loader, SigSerObjectFactoryMap map)
         throws SigSerializationException {
        return getFactory(getFactoryNameFromXML(element), loader, map);
    }

    /**
     *   Return the factory mapped to the class name provided.  Will create the factory using the given loader
     *   if no mapping is found
     * @param name String name of an object mapping to a factory
     * @param loader ClassLoader to use to create the factory instance
     * @param map SigSerObjectFactoryMap currently set of factories
     * @return SigSerObjectFactory
     * @throws SigSerializationException unable to access factory
     */
    private static SigSerObjectFactory getFactory(String name, ClassLoader loader, SigSerObjectFactoryMap map)
         throws SigSerializationException {
        // Factories are cached in the given map under the name taken from the XML, so each factory
        // class is created once per map. A failed creation throws before anything is cached.
        SigSerObjectFactory ret = map.get(name);

        if (ret == null) {
            ret = createFactory(name, loader);
            map.map(name, ret);
        }

        return ret;
    }

    /**
     *   Create a new class factory using the given ClassLoader
     * @param className String class name
     * @param loader ClassLoader to use to instantiate the factory class
     * @return SigSerObjectFactory new factory
     * @throws SigSerializationException unable to create the specified factory
     */
    private static SigSerObjectFactory createFactory(String className, ClassLoader loader)
         throws SigSerializationException {
        try {
            // The class is loaded without initialization and checked before instantiation, so a
            // class that is not a SigSerObjectFactory is never constructed. newInstance needs an
            // accessible no-argument constructor. The check's own exception is caught below and
            // rewrapped, the same as any reflection failure.
            Class factoryClass = Class.forName(className, false, loader);
            if (!SigSerObjectFactory.class.isAssignableFrom(factoryClass)) {
                throw new SigSerializationException("Class " + className + " is not a SigSerObjectFactory");
            }
            return (SigSerObjectFactory) factoryClass.newInstance();
        } catch (Exception ex) {
            throw new SigSerializationException("Exception creating factory of class " + className, ex);
        }
    }

    /**
     * Wrapper for getting values out of an indexed table and taking the
     * short-cuts out of the table if it is in range
     * @param i integer value to lookup to get it's character representation
     * @return String value of i
     */
    private static final String iToA(int i) {
        // Values from -255 to 255 come from the prebuilt table; for example 7 gives index 263,
        // which holds "7". Anything outside that window, including -256, is formatted with
        // Integer.toString, so the text produced is the same either way.
        int adjusted = i + I_TO_A_OFFSET;
        if (adjusted > 0 && adjusted < I_TO_A_RANGE) {
            return I_TO_A_STRS[adjusted];
        } else {
            return Integer.toString(i);
        }
    }

    /**
     *  Common code for ordered elements.  Check for attribute and indicate the
     *  value or exception
     * @param element XMLElement to get value from
     * @param currentIndex int index incase element wasn't ordered
     * @param wasOrdered boolean is ordered
     * @return int index
     * @throws SigSerializationException missing or unparsable index on an ordered element
     */
    private static final int getIndexIfOrdered(XMLElement element, int currentIndex, boolean wasOrdered)
         throws SigSerializationException {
        if (!wasOrdered) {
            return currentIndex;
        } else {
            String indexString = getAttributeNoException(element, ORDER_INDEX_AN);
            if (indexString == null) {
                throw new SigSerializationException("Ordered List/Array element " + element.getElementName() + " did not have an index");
            } else {
                try {
                    return Integer.parseInt(indexString);
                } catch (Exception ex) {
                    throw new SigSerializationException("Order index of " + indexString + " could not be parsed into a valid index on " + "element " + element.getElementName());
                }
            }
        }
    }

    /**
     *  Check to see if an element was ordered
     * @param element XMLElement to test
     * @return true if the IS_ORDERED_AN element has a true value
     */
    private static final boolean wasOrdered(XMLElement element) {
        String wasOrdered = getAttributeNoException(element, IS_ORDERED_AN);
        if (wasOrdered != null && Boolean.valueOf(wasOrdered).booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     *   Common analyzer for null obj.  Set attribute if null
     * @param element XMLElement child
     * @param obj Object object to test
     * @return true if obj is not null
     */
    private static final boolean writeIfNull(XMLElement element, Object obj) {
        // Returns true when obj is present so the caller writes its value. A null obj gets only
        // IsNull="true" and no data.
        if (obj == null) {
            element.setAttribute(IS_NULL_AN, "true");
            return false;
        }
        return true;
    }

    /**
     *   Check whether an element was marked as containing a null value.
     *
     * @param element XMLElement to check
     * @return true if the element was marked null
     */
    public static final boolean wasNullDirect(XMLElement element)
    {
        return wasNull(element);
    }

    /**
     *   Indicate that an element contains a null value or not.
     *
     * @param element XMLElement to check
     * @param isNull boolean is null
     */
    public static final void writeNullDirect(XMLElement element, boolean isNull)
    {
        // Clearing writes an explicit "false" rather than leaving the attribute absent; wasNull
        // treats both the same.
        if (isNull) {
            element.setAttribute(IS_NULL_AN, "true");
        }
        else {
            element.removeAttribute(IS_NULL_AN);
            element.setAttribute(IS_NULL_AN, "false");
        }
    }

    /**
     *   Common code for testing for a null attribute
     * @param element XMLElement to test
     * @return true if the IS_NULL_AN element has a true value
     */
    private static final boolean wasNull(XMLElement element) {
        String isNull = getAttributeNoException(element, IS_NULL_AN);
        // Only a case-insensitive "true" marks null. A missing attribute or any other text means
        // not null.
        if (isNull != null && Boolean.valueOf(isNull).booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     *   Read a single numeric value w/o fear of exceptions
     * @param parent XMLElement parent
     * @param elementName String element name
     * @return String value
     */
    private static final String readSingleValue(XMLElement parent, String elementName) {
        // IsNull is not consulted here. A missing element, or one whose trimmed data is null,
        // returns null, which the scalar readers turn into their default.
        XMLElement element = getChildNoException(parent, elementName);
        if (element == null) {
            return null;
        }

        return element.getTrimmedData();
    }

    /**
     *   Write a single value and set to terse output
     * @param parent XMLElement parent
     * @param elementName String element name
     * @param value String new value
     */
    private static final void writeSingleValue(XMLElement parent, String elementName, String value) {
        XMLElement child = new XMLElement(null, elementName);
        child.setTerseOutput(true);
        child.setData(value);

        XMLElement oldChild = parent.getOptChild(elementName);
        if (oldChild != null) {
            // The terse flag is reapplied to oldChild because that element, not child, is the one
            // that stays in parent.
            oldChild.replace(child);
            oldChild.setTerseOutput(true);
        } else {
            parent.addChild(child);
        }
    }

    /**
     *   Method to get child element without throwing exceptions
     * @param parent XMLElement parent
     * @param elementName String element name
     * @return XMLElement element
     */
    private static final XMLElement getChildNoException(XMLElement parent, String elementName) {
        try {
            // Any exception from getChild becomes null, including a NullPointerException for a
            // null parent. Readers built on this return their default instead of failing.
            return parent.getChild(elementName);
        } catch (Exception thisSucks) {
            return null;
        }
    }

    /**
     *   Method to get attribute without throwing exception
     * @param element XMLElement parent
     * @param attributeName String attribute name
     * @return String value of attribute
     */
    private static final String getAttributeNoException(XMLElement element, String attributeName) {
        try {
            // A missing attribute and a failing lookup both read as null.
            return element.getAttribute(attributeName);
        } catch (Exception thisSucks) {
            return null;
        }
    }

    /**
     *   Index names will take the form I#### where #### is the number.  This method parses this out.
     * @param element XMLElement to analyze
     * @return int index
     * @throws SigSerializationException unparsable index name
     */
    private static final int aaToI(XMLElement element)
         throws SigSerializationException {
        try {
            return Integer.parseInt(element.getElementName().trim().substring(INDEX_PREPEND.length()));
        } catch (Exception ex) {
            throw new SigSerializationException("Invalid index name: " + element.getElementName());
        }
    }

    /**
     *   Remove extra '\n', '\t' and ' characters from flat array fields
     * @param flatArray String containing values
     * @return String[] Tokenized values
     */
    private static final String[] flatStringToArray(String flatArray) {
        // Null or blank text gives a zero-length array, which is how an empty array round-trips.
        if (flatArray == null) {
            return new String[0];
        }

        flatArray = flatArray.trim();
        if ("".equals(flatArray)) {
            return new String[0];
        }

        // StringTokenizer splits on space, tab, newline, carriage return and form feed. Runs of
        // whitespace and the trailing space the writers add therefore produce no empty tokens; "1
        // -2\n3 " yields {"1", "-2", "3"}.
        StringTokenizer tokenizer = new StringTokenizer(flatArray);
        int numTokens = tokenizer.countTokens();
        ArrayList ret = new ArrayList(numTokens);
        for (int i = 0; i < numTokens; i++) {
            String token = tokenizer.nextToken().trim();

            if (!"".equals(token))
                ret.add(token);
        }

        return (String[]) ret.toArray(new String[ret.size()]);
    }
}
