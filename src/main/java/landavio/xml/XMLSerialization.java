package landavio.xml;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import landavio.util.ASCIIString;

/**
 * Static helpers that store values as named child elements of an XMLElement and read them back.
 * Each value gets its own child. A missing child makes a reader return the caller's default. A
 * child carrying IsNull="true" reads back as null. Primitive arrays are stored as one
 * whitespace-separated text. String and object arrays are stored as "entry" children.
 * XMLSerializable2 values also record the name of the factory that rebuilds them.
 */
public class XMLSerialization {


    // a few constants to help keep xml tags consistant
    private static final String IS_NULL_AN          = "IsNull";
    /**
     * Element name of each member of a String, ASCIIString or object array.
     */
    private static final String ARRAY_MEMBER_EN     = "entry";
    /**
     * Attribute on an array holder; when true, every entry carries an index attribute and readers
     * place entries by it rather than by document order.
     */
    private static final String IS_ORDERED_AN       = "ordered";
    private static final String ORDER_INDEX_AN      = "index";
    /**
     * Attribute set by writeXML when the stored element was renamed to the member name; readXML
     * uses it to give the element back its own name.
     */
    private static final String RETRORE_NAME_TO     = "RestoreName";
    /**
     * Attribute naming the factory class used by readObject2 to rebuild an XMLSerializable2.
     */
    private static final String FACTORY_AN          = "FactoryClass";
    /**
     * Attribute holding the component class name of an XMLSerializable2 array, so the reader can
     * allocate an array of the same type.
     */
    private static final String ARRAY_CLASS         = "ArrayClass";
    /**
     * Entries of an XMLSerializable2 array are named with this prefix plus their index, e.g. "I0",
     * "I1".
     */
    private static final String INDEX_PREPEND      = "I";


    // Lookup table of string forms for ints between -256 and 256-1.
    private static final int    I_TO_A_OFFSET = 256;
    /**
     * Table size of 512 covers indexes 0..511, i.e. values -256..255.
     */
    private static final int    I_TO_A_RANGE  = I_TO_A_OFFSET * 2;
    private static final String[] I_TO_A_STRS;
    static {
      // Entry k holds the text of k-256, e.g. entry 0 is "-256", entry 256 is "0", entry 511 is
      // "255". iToA reads from it so small values reuse the same String objects.
      I_TO_A_STRS = new String[I_TO_A_RANGE];
      for( int i = 0; i < I_TO_A_RANGE; i++ ) {
        I_TO_A_STRS[i] = Integer.toString( i-I_TO_A_OFFSET );
      }
    }

    /**
     * A cache of all the known factories, keyed by the factory class
     * name stored in the XML.
     */
    private static XMLSerializable2FactoryMap s_cache = new XMLSerializable2FactoryMap(true);
    /**
     * Loader used by the overloads that take no ClassLoader: the one that loaded
     * XMLSerializable2FactoryMap.
     */
    private static ClassLoader s_defLoader = s_cache.getClass().getClassLoader();

    // integers

	/**
	 * writes the passed integer into the given element with the specified element name.
	 * 
	 * @param parent     the XMLElement into which to write the int   
	 * @param elementName the name of the XMLElement holding the value
	 * @param value     the value to be written
	 */
	public static final void writeInt(XMLElement parent, String elementName, int value) {
	  // Small values come from the shared table; others fall back to Integer.toString. The text is
	  // the same either way.
	  writeSingleValue(parent, elementName, iToA(value));
	}

	/**
	 * reads the an int from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent        The parent XMLElement in which to search for the value element 
	 * @param elementName    the name of the element to read
	 * @param def           the value to be returned if the XMLElement with the specified
	 *                      elementName cannot be located.
	 * @exception NumberFormatException  if the XMLElement with the specified elementName holds a value
	 *                                   which cannot be parsed into an integer
	 */
	public static final int readInt(XMLElement parent, String elementName, int def) throws NumberFormatException {
	  String strValue = readSingleValue(parent, elementName);
	  // An absent child gives def. Text that is not a decimal int throws NumberFormatException.
	  return  (strValue == null) ? def :Integer.parseInt( strValue );
	}

	/**
	 * writes a collection of ints as an array in the specified XMLElement
	 * 
	 * @param parent       the parent XMLElement in which to write the int array
	 * @param dataMemberName  the name of the XMLElement that will hold the int array
	 */
	public static final void writeIntArray(XMLElement parent, String dataMemberName, int[] values) {
      // A null array passes length 0; the null itself is recorded by writeIfNull in the overload.
      writeIntArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeIntArray(XMLElement,String,int[])">writeIntArray(XMLElement,String,int[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeIntArray(XMLElement parent, String dataMemberName, int[] values, int start, int len) {
      // len counts elements from start, so values[start] .. values[start+len-1] must exist or the
      // loop throws ArrayIndexOutOfBoundsException.
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      // A null array gets only the IsNull attribute and no data. A zero-length array gets empty
      // data and reads back as a zero-length array.
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            buf.append( iToA(values[start+i]) );
            // Every value is followed by one space, so {1,-2} becomes "1 -2 ". The reader splits
            // on whitespace and ignores the trailing space.
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      // An existing child of the same name is replaced rather than a second one added, so writing
      // a member twice keeps a single element.
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of ints from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
	 * @param parent       the element within which to look for the element with the specified name
	 * @param elementName  the name of the int array
	 * @param def          the value to return in the event that there is no element with the provided
	 *                     name
	 * @exception NumberFormatException thrown when an element with the provided name is read and one of its
	 *                                  child elements cannot be parsed into an integer
	 * @exception XMLSerializationException  not thrown by this implementation
	 */
	public static final int[] readIntArray(XMLElement parent, String elementName, int[] def) 
    throws NumberFormatException, XMLSerializationException {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  // The IsNull attribute takes precedence over any data in the element.
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  // Blank or missing data yields zero elements, so the result is a zero-length array rather
	  // than null.
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  int[]    ret = new int[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    ret[i] = Integer.parseInt( strVals[i] );
		}
	  return ret;
    }

	// booleans

	/**
	 * writes the passed boolean into the given element with the specified element name.
	 * 
	 * @param parent       the parent XMLElement in which to write the boolean
	 * @param elementName  the name of the element into which to write the boolean value
	 * @param value        the value to write
	 */
	public static final void writeBoolean(XMLElement parent, String elementName, boolean value) {
	  // Written as lowercase "true"/"false"; readBoolean accepts any case of "true".
	  writeSingleValue(parent, elementName, (value) ? "true" : "false");
	}

	/**
	 * reads the a boolean from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the element within which to look for the element with the specified name
	 * @param elementName  the name of the element to read
	 * @param def          the default value to return should the element with the specified elementName
	 *                     not exist
	 */
	public static final boolean readBoolean(XMLElement parent, String elementName, boolean def) {
	  String strValue = readSingleValue(parent, elementName);
	  // Boolean.valueOf is true only for "true" in any case. Any other present text, such as "yes"
	  // or "1", reads as false rather than falling back to def.
	  return  (strValue == null) ? def :Boolean.valueOf(strValue).booleanValue();
	}

	/**
	 * writes a collection of bools as an array in the specified XMLElement
	 * 
	 * @param parent       the parent XMLElement in which to write the boolean array
	 * @param dataMemberName  the name of the XMLElement that will hold the boolean array
	 */
	public static final void writeBooleanArray(XMLElement parent, String dataMemberName, boolean[] values) {
      writeBooleanArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeBooleanArray(XMLElement,String,boolean[])">writeBooleanArray(XMLElement,String,boolean[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeBooleanArray(XMLElement parent, String dataMemberName, boolean[] values, int start, int len) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            // Written as full words; the reader only looks at the first character.
            buf.append( (values[start+i]) ? "true" : "false" );
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of bools from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
	 * @param parent       the element within which to look for the element with the specified name
	 * @param elementName  the name of the boolean array to read
	 * @param def          the default value to return should the element with the specified elementName
	 *                     not exist
	 */
	public static final boolean[] readBooleanArray(XMLElement parent, String elementName, boolean[] def) {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  boolean[]    ret = new boolean[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    // Only the first character decides: anything starting with 't' or 'T' is true,
		    // everything else false. Tokens are never empty here because flatStringToArray drops
		    // blanks.
		    ret[i] = (strVals[i].charAt(0) == 't' || strVals[i].charAt(0) == 'T');
		}
	  return ret;
    }

	// chars

	/**
	 * writes the passed char into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the char
	 * @param elementName  the name of the element holding the value
	 * @param value        the value to write
	 */
	public static final void writeChar(XMLElement parent, String elementName, char value) {
	  // The char is stored as its numeric code, e.g. 'A' as "65", so whitespace and markup
	  // characters survive in the text.
	  writeSingleValue(parent, elementName, iToA(value));
	}

	/**
	 * reads a char from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the XMLElement that should contain the desired char
	 * @param elementName  the name of the element containing the desired char
	 * @param def          the default value to return if no element with the specified elementName can be found
     *
	 * @exception NumberFormatException thrown if the element with the specified name exists but cannot be parsed into an int
	 */
	public static final char readChar(XMLElement parent, String elementName, char def) throws NumberFormatException {
	  String strValue = readSingleValue(parent, elementName);
	  // The cast keeps only the low 16 bits, e.g. "65601" reads as 'A' (65601 - 65536 = 65). A
	  // negative number also wraps rather than throwing.
	  return  (strValue == null) ? def :(char)Integer.parseInt( strValue );
	}

	/**
	 * writes a collection of chars as an array in the specified XMLElement
	 * 
	 * @param parent       the parent XMLElement in which to write the char array
	 * @param dataMemberName  the name of the XMLElement that will hold the char array
	 */
	public static final void writeCharArray(XMLElement parent, String dataMemberName, char[] values) {
      writeCharArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeCharArray(XMLElement,String,char[])">writeCharArray(XMLElement,String,char[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeCharArray(XMLElement parent, String dataMemberName, char[] values, int start, int len) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            // Codes for chars 0..255 come from the iToA table.
            buf.append( iToA(values[start+i]) );
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of chars from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
	 * @param parent       the parent XMLElement from which to read the char array
	 * @param elementName  the name of the XMLElement that holds the char array
	 * @param def          the default value to return if no such element can be found
	 * @exception NumberFormatException  if the element with the specified name exists, and one of its
	 *                                   children cannot be properly parsed as a char integer value
	 * @exception XMLSerializationException not thrown by this implementation
	 */
	public static final char[] readCharArray(XMLElement parent, String elementName, char[] def) 
    throws NumberFormatException, XMLSerializationException {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  char[]    ret = new char[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    // As in readChar, out-of-range codes wrap to 16 bits instead of throwing.
		    ret[i] = (char)Integer.parseInt( strVals[i] );
		}
	  return ret;
    }

	// bytes

	/**
	 * writes the passed byte as an element in the given element 
	 * with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the byte
	 * @param elementName  the name of the byte element 
	 * @param value        the value to be written
	 */
	public static final void writeByte(XMLElement parent, String elementName, byte value) {
	  // Bytes are written signed, e.g. (byte)200 becomes "-56", which is the form Byte.parseByte
	  // accepts on reading.
	  writeSingleValue(parent, elementName, Byte.toString(value));
	}

	/**
	 * reads a byte from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the parent XMLElement from which to search
	 * @param elementName  the name of the XMLElement to read
	 * @param def          the default value to return in the event no XMLElement with the
	 *                     specified name can be found
	 * @exception NumberFormatException thrown if the XMLElement exists but cannot be parsed into a byte
	 */
	public static final byte readByte(XMLElement parent, String elementName, byte def) throws NumberFormatException {
	  String strValue = readSingleValue(parent, elementName);
	  // Byte.parseByte accepts only -128..127; "200" throws NumberFormatException.
	  return  (strValue == null) ? def :Byte.parseByte( strValue );
	}

    /**
     * writes an array of bytes inside the specified XMLElement with the provided ame
     */
	public static final void writeByteArray(XMLElement parent, String dataMemberName, byte[] values) {
      writeByteArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeByteArray(XMLElement,String,byte[])">writeByteArray(XMLElement,String,byte[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeByteArray(XMLElement parent, String dataMemberName, byte[] values, int start, int len) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            // Signed text, so the array reads back through Byte.parseByte.
            buf.append( Byte.toString(values[start+i]) );
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }


    /**
     * reads a collection of bytes from the specified element with the provided name
     * if an element with the providede name exists.
     * @param parent  the parent XMLElement to seach
     * @param elementName the name of the element to look for
     * @param def  the default value
     */
	public static final byte[] readByteArray(XMLElement parent, String elementName, byte[] def) {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  byte[]    ret = new byte[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    // Tokens outside -128..127 throw NumberFormatException.
		    ret[i] = Byte.parseByte( strVals[i] );
		}
	  return ret;
    }

	// shorts

	/**
	 * writes the passed short into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the short
	 * @param elementName  the name of the element holding the short
	 * @param value        the value to write
	 */
	public static final void writeShort(XMLElement parent, String elementName, short value) {
	  // Every short fits in an int, so the same table and format as writeInt apply.
	  writeSingleValue(parent, elementName, iToA(value));
	}

	/**
	 * reads a shory from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the parent XMLElement that ought to contain the desired short
	 * @param elementName  the name of the desired short
	 * @param def          the default value used in the event no XMLElement with the specified name can be found
	 *
     * @exception NumberFormatException thrown when a short cannot be parsed.
	 */
	public static final short readShort(XMLElement parent, String elementName, short def) throws NumberFormatException {
	  String strValue = readSingleValue(parent, elementName);
	  // Text outside -32768..32767 throws NumberFormatException.
	  return  (strValue == null) ? def :Short.parseShort( strValue );
	}

	/**
	 * writes a collection of shorts as an array in the specified XMLElement
	 * 
	 * @param parent       the parent XMLElement in which to write the short array
	 * @param dataMemberName  the name of the XMLElement that will hold the short array
	 */
	public static final void writeShortArray(XMLElement parent, String dataMemberName, short[] values) {
      writeShortArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeShortArray(XMLElement,String,short[])">writeShortArray(XMLElement,String,short[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeShortArray(XMLElement parent, String dataMemberName, short[] values, int start, int len) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            buf.append( iToA(values[start+i]) );
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of shorts from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
	 * @param parent       the element within which to look for the short array
	 * @param elementName  the name of the short array
	 * @param def          the default value to return if no XMLElement with the specified name can be
	 *                     located
     *
	 * @exception NumberFormatException thrown if the element with the specified elementName exists
	 *                                  but one of its values cannot be parsed into a short
     * @exception XMLSerializationException not thrown by this implementation
	 */
	public static final short[] readShortArray(XMLElement parent, String elementName, short[] def) 
    throws NumberFormatException, XMLSerializationException {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  short[]    ret = new short[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    // Tokens outside the short range throw NumberFormatException, even though the same
		    // text would read as an int.
		    ret[i] = Short.parseShort( strVals[i] );
		}
	  return ret;
    }

	// longs

	/**
	 * writes the passed long into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the long
	 * @param elementName  the name of the element holding the long
	 * @param value        the value to write
	 */
	public static final void writeLong(XMLElement parent, String elementName, long value) {
	  // Longs bypass the int table because values beyond the int range are common.
	  writeSingleValue(parent, elementName, Long.toString(value));
	}

	/**
	 * reads a long from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the XMLElement in which to look for the long
	 * @param elementName  the name of the element holding the long value
	 * @param def          the default value to return should the specified element not exist
	 *
     * @exception NumberFormatException thrown if the specified element exists, but its value cannot be
     *                                  parsed into a long
	 */
	public static final long readLong(XMLElement parent, String elementName, long def) throws NumberFormatException {
	  String strValue = readSingleValue(parent, elementName);
	  return  (strValue == null) ? def :Long.parseLong( strValue );
	}

	/**
	 * writes a collection of longs as an array in the specified XMLElement
	 * 
	 * @param parent       the parent XMLElement in which to write the long array
	 * @param dataMemberName  the name of the XMLElement that will hold the long array
	 */
	public static final void writeLongArray(XMLElement parent, String dataMemberName, long[] values) {
      writeLongArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeLongArray(XMLElement,String,long[])">writeLongArray(XMLElement,String,long[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeLongArray(XMLElement parent, String dataMemberName, long[] values, int start, int len) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            buf.append( Long.toString(values[start+i]) );
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of longs from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
	 * @param parent       the XMLElement in which to look for the desired long array
	 * @param elementName  the name of the element containing the long array
	 * @param def          the default value to return should the element not exist
	 *
     * @exception NumberFormatException thrown if the specified element exists, but one of its children cannot
     *                                  be parsed into a long
     * @exception XMLSerializationException not thrown by this implementation
	 */
	public static final long[] readLongArray(XMLElement parent, String elementName, long[] def) 
    throws NumberFormatException, XMLSerializationException {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  long[]    ret = new long[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    ret[i] = Long.parseLong( strVals[i] );
		}
	  return ret;
    }

	// floats

	/**
	 * writes the passed float into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the float
	 * @param elementName  the name of the element holding the float
	 * @param value        the value to write
	 */
	public static final void writeFloat(XMLElement parent, String elementName, float value) {
	  // Float.toString gives text that Float.parseFloat turns back into the same value. NaN and
	  // the infinities are written as "NaN", "Infinity" and "-Infinity", which parseFloat accepts.
	  writeSingleValue(parent, elementName, Float.toString(value));
	}

	/**
	 * reads a float from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the XMLElement from within which to retrieve the desired float
	 * @param elementName  the name of the element in which to find the desired float
	 * @param def          the default value to return should the float not exist
	 *
     * @exception NumberFormatException thrown if an element is found with the specified name, but cannot be
     *                                  parsed into a float.
	 */
	public static final float readFloat(XMLElement parent, String elementName, float def) throws NumberFormatException {
	  String strValue = readSingleValue(parent, elementName);
	  return  (strValue == null) ? def :Float.parseFloat( strValue );
	}

	/**
	 * writes a collection of floats as an array in the specified XMLElement
	 * 
	 * @param parent       the XMLElement in which to write the float array
	 * @param dataMemberName  the name of the XMLElement that will hold the float array
	 */
	public static final void writeFloatArray(XMLElement parent, String dataMemberName, float[] values) {
      writeFloatArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeFloatArray(XMLElement,String,float[])">writeFloatArray(XMLElement,String,float[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeFloatArray(XMLElement parent, String dataMemberName, float[] values, int start, int len) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            // Float.toString never contains whitespace, so the space separator stays unambiguous.
            buf.append( Float.toString(values[start+i]) );
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of floats from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
	 * @param parent the parent XMLElement in which to look for the float array
	 * @param elementName the name of the float array
	 * @param def     the value to use in the event that no XMLElement with the specified name can be found
	 * @exception NumberFormatException  thrown when an element is read whose value cannot be parsed into a float
	 * @exception XMLSerializationException not thrown by this implementation
	 */
	public static final float[] readFloatArray(XMLElement parent, String elementName, float[] def) 
    throws NumberFormatException, XMLSerializationException {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  float[]    ret = new float[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    ret[i] = Float.parseFloat( strVals[i] );
		}
	  return ret;
    }

	// doubles

	/**
	 * writes the passed double into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the double
	 * @param elementName the name of the element in which to write the double 
	 * @param value        the double value to write into the element
	 */
	public static final void writeDouble(XMLElement parent, String elementName, double value) {
	  // Double.toString round-trips exactly through Double.parseDouble, including NaN and the
	  // infinities.
	  writeSingleValue(parent, elementName, Double.toString(value));
	}

	/**
	 * reads a double from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the XMLElement from which to retrieve the double value
	 * @param elementName  the name of the element that is expected to contain the desired value
	 * @param def          the default value that will be returned should the element with the
     *                     desired value not exist
     *
	 * @exception NumberFormatException thrown when an element bearing the desired name is found, but
	 *                                  the value cannot be parsed into a double
	 */
	public static final double readDouble(XMLElement parent, String elementName, double def) throws NumberFormatException {
	  String strValue = readSingleValue(parent, elementName);
	  return  (strValue == null) ? def :Double.parseDouble( strValue );
	}

	/**
	 * writes a collection of doubles as an array in the specified XMLElement
	 * 
	 * @param parent       the XMLElement in which to write the double array
	 * @param dataMemberName  the name of the XMLElement that will hold the double array
	 */
	public static final void writeDoubleArray(XMLElement parent, String dataMemberName, double[] values) {
      writeDoubleArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeDoubleArray(XMLElement,String,double[])">writeDoubleArray(XMLElement,String,double[])</A>
     * @param len the number of elements to be written
     */
    public static final void writeDoubleArray(XMLElement parent, String dataMemberName, double[] values, int start, int len) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        StringBuffer buf = new StringBuffer();
        synchronized(buf) {
          for(int i=0;i<len;i++) {
            // Double.toString never contains whitespace, so the space separator stays unambiguous.
            buf.append( Double.toString(values[start+i]) );
            buf.append(" ");
	      }
        }
        arrayHolder.setData(buf.toString());
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads an array of double values from the specified element if such an element can be found
     * with the specified name. otherwise the specified default value is returned
	 * 
	 * @param parent       the XMLElement from which to read the desired double array
	 * @param elementName  the name of the element expected to contain the double array
	 * @param def          the default value to use in the event none is found
	 * @exception NumberFormatException thrown when an element with the specified name has a value
	 *                                  that cannot be parsed into a double
	 * @exception XMLSerializationException not thrown by this implementation
	 */
	public static final double[] readDoubleArray(XMLElement parent, String elementName, double[] def) 
    throws NumberFormatException, XMLSerializationException {
	  XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  String[] strVals = flatStringToArray(arrayHolder.getTrimmedData());
	  double[]    ret = new double[ strVals.length ];
	  for( int i = 0; i < ret.length; i++ ) {
		    ret[i] = Double.parseDouble( strVals[i] );
		}
	  return ret;
    }

	// Strings

	/**
	 * writes a string into the given element with the specified name
	 * 
	 * @param parent       XMLElement in which to write the string
	 * @param dataMemberName the name of the element to write to
	 * @param elementValue the value to write into the element
	 */
	public static final void writeString(XMLElement parent, String dataMemberName, String elementValue) {
	  XMLElement child = new XMLElement( null, dataMemberName );
	  // A null string gets the IsNull attribute and no data, so readString can tell it apart from
	  // an empty one.
	  if(writeIfNull(child,elementValue)){
        child.setData(elementValue);
      }
	  // Always appends; any existing child with the same name is left in place.
	  parent.addChild(child);
	}

	/**
	 * reads a string from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the XMLElement from which to retrieve the string
	 * @param elementName  the name of the element from which to retrieve the string
	 * @param defaultValue the default value to return if no such element can be found
	 *
	 */
	public static final String readString(XMLElement parent, String elementName, String defaultValue) {
      // Any failure of the lookup counts as absent and yields defaultValue.
      XMLElement element = getChildNoException(parent, elementName);
	  if( element == null ) {
		  return defaultValue;
	  }
	  if(wasNull(element)) {
		  return null;
	  }
	  // An empty element, as written for "", parses without data.
	  return (element.getTrimmedData() == null) ? "" : element.getTrimmedData();
	}

	/**
	 * writes a collection of Strings as an array in the specified XMLElement
	 * 
	 * @param parent       the parent XMLElement in which to write the string array
	 * @param dataMemberName  the name of the XMLElement that will hold the string array
	 */
	public static final void writeStringArray(XMLElement parent, String dataMemberName, String[] values) {
      // The whole-array form writes with ordered set to true.
      writeStringArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length,true );
    }

    /**
     * @see <A HREF="XMLSerialization#writeStringArray(XMLElement,String,String[])">writeStringArray(XMLElement,String,String[])</A>
     * @param len 1 plus the index of the final element to be written
     */
    public static final void writeStringArray(XMLElement parent, String dataMemberName, String[] values, int start, int len) {
      writeStringArray( parent, dataMemberName, values, start, len,true );
    }

    /**
     * @see <A HREF="XMLSerialization#writeStringArray(XMLElement,String,String[])">writeStringArray(XMLElement,String,String[])</A>
     * @param len 1 plus the index of the final element to be written
     * @param ordered true if you care about preserving the order of the elements
     */
    public static final void writeStringArray(XMLElement parent, String dataMemberName, String[] values, int start, int len, boolean ordered) {
      // Each entry becomes its own "entry" child, so strings containing spaces survive, unlike the
      // flat primitive format.
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        // Sets the ordered flag on the holder so readers know to look for index attributes.
        writeOrdered(arrayHolder,ordered);
        XMLElement arrayMemberElement;
        for(int i=start;i<len;i++) {
          arrayMemberElement = new XMLElement(null,ARRAY_MEMBER_EN);
          // The index written is the entry's position among the written entries, which is where
          // the reader puts it.
          writeIndexIfOrdered(arrayMemberElement,ordered,i-start);
          // A null member gets IsNull on its own entry element, so nulls inside the array survive.
          if(writeIfNull(arrayMemberElement,values[i])) {
            arrayMemberElement.setData(values[i]);
          }
          arrayHolder.addChild(arrayMemberElement);
        }
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of Strings from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
	 * @param parent   the XMLElement from which to retrieve the desired string array
	 * @param elementName the name of the element expected to contain the string array
	 * @param def      the default value to return should no element with the specified name can be located
	 * @exception XMLSerializationException if the document is corrupted
	 */
	public static final String[] readStringArray(XMLElement parent, String elementName, String[] def) throws XMLSerializationException {
      XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  // The result is sized by the number of entry children, not by any stored length.
	  String[]      ret = new String[ arrayHolder.getNumChildren() ];
	  XMLElement  arrayMemberElement;
      // Without the ordered flag, entries are placed in document order.
      boolean       wasOrdered = wasOrdered(arrayHolder);
	  for( int i = 0; i < ret.length; i++ ) {
	    arrayMemberElement = arrayHolder.getChild(i);
        // With the ordered flag, an index outside 0 .. children-1 throws
        // ArrayIndexOutOfBoundsException. A repeated index overwrites the earlier entry and leaves
        // another slot null.
        ret[getIndexIfOrdered(arrayMemberElement,i,wasOrdered)] = (wasNull(arrayMemberElement))
                                                                  ? null
                                                                  : (arrayMemberElement.getTrimmedData() == null)
                                                                  ? "" : arrayMemberElement.getTrimmedData();
	  }
	  return ret;
    }

	/**
	 * writes a ASCIIString into the given element with the specified name
     * @param parent       XMLElement in which to write the string
     * @param dataMemberName the name of the element to write to
     * @param elementValue the value to write into the element
	 */
	public static final void writeASCIIString(XMLElement parent, String dataMemberName, ASCIIString elementValue) {
	  XMLElement child = new XMLElement( null, dataMemberName );
	  if(writeIfNull(child,elementValue)){
        // Stored as the text of toString, which readASCIIString passes back to the ASCIIString
        // constructor.
        child.setData(elementValue.toString());
      }
	  // Always appends; any existing child with the same name is left in place.
	  parent.addChild(child);
	}

	/**
	 * reads an ASCIIString from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default value
	 * 
	 * @param parent       the XMLElement from which to retrieve the string
	 * @param elementName  the name of the element from which to retrieve the string
	 * @param defaultValue the default value to return if no such element can be found
	 *
	 */
	public static final ASCIIString readASCIIString(XMLElement parent, String elementName, ASCIIString defaultValue) {
      XMLElement element = getChildNoException(parent, elementName);
	  if( element == null ) {
		  return defaultValue;
	  }
	  if(wasNull(element)) {
		  return null;
	  }
      if(element.getTrimmedData() == null) {
        // an empty element may yield null data; treat it as an empty string
        return new ASCIIString();
      }
      else {
	    return new ASCIIString( element.getTrimmedData() );
      }
	}

	/**
	 * writes a collection of ASCIIStrings as an array in the specified XMLElement
     * @param parent       the parent XMLElement in which to write the string array
     * @param dataMemberName  the name of the XMLElement that will hold the string array
	 */
	public static final void writeASCIIStringArray(XMLElement parent, String dataMemberName, ASCIIString[] values) {
      writeASCIIStringArray( parent, dataMemberName, values, 0, (values == null) ? 0 : values.length,true );
    }

    /**
     * @see <A HREF="XMLSerialization#writeASCIIStringArray(XMLElement,String,ASCIIString[])">writeASCIIStringArray(XMLElement,String,ASCIIString[])</A>
     * @param len 1 plus the index of the final element to be written
     */
    public static final void writeASCIIStringArray(XMLElement parent, String dataMemberName, ASCIIString[] values, int start, int len) {
      writeASCIIStringArray( parent, dataMemberName, values, start, len,true );
    }

    /**
     * @see <A HREF="XMLSerialization#writeASCIIStringArray(XMLElement,String,ASCIIString[])">writeASCIIStringArray(XMLElement,String,ASCIIString[])</A>
     * @param len 1 plus the index of the final element to be written
     * @param ordered true if you care about preserving the order of the elements
     */
    public static final void writeASCIIStringArray(XMLElement parent, String dataMemberName, ASCIIString[] values, int start, int len, boolean ordered) {
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,values)){
        writeOrdered(arrayHolder,ordered);
        XMLElement arrayMemberElement;
        for(int i=start;i<len;i++) {
          arrayMemberElement = new XMLElement(null,ARRAY_MEMBER_EN);
          writeIndexIfOrdered(arrayMemberElement,ordered,i-start);
          // A null member gets IsNull on its own entry, and the reader puts null in that slot.
          if(writeIfNull(arrayMemberElement,values[i])) {
		    arrayMemberElement.setData(values[i].toString());
          }
          arrayHolder.addChild(arrayMemberElement);
        }
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads a collection of ASCIIStrings from the specified element with the provided name if the
	 * named XMLElement exists. if not, then the default value is returned
	 * 
     * @param parent  the XMLElement from which to retrieve the desired string array
     * @param elementName the name of the element expected to contain the string array
     * @param def      the default value to return should no element with the specified name can be located
     *
     * @exception XMLSerializationException if the document is corrupted
	 */
	public static final ASCIIString[] readASCIIStringArray(XMLElement parent, String elementName, ASCIIString[] def) throws XMLSerializationException {
      XMLElement arrayHolder = getChildNoException(parent, elementName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  ASCIIString[]     ret = new ASCIIString[ arrayHolder.getNumChildren() ];
	  XMLElement        arrayMemberElement;
      boolean           wasOrdered = wasOrdered(arrayHolder);
	  for( int i = 0; i < ret.length; i++ ) {
	    arrayMemberElement = arrayHolder.getChild(i);
        // Same placement rules as readStringArray: index attribute when ordered, document order
        // otherwise.
        ret[getIndexIfOrdered(arrayMemberElement,i,wasOrdered)] = (wasNull(arrayMemberElement))
                                                                  ? null
                                                                  : (arrayMemberElement.getTrimmedData() == null)
                                                                  ? new ASCIIString() : new ASCIIString( arrayMemberElement.getTrimmedData() );
	  }
	  return ret;
    }


    // Special purpose Serialization methods

	/**
	 * writes the passed properties into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the properties
	 * @param dataMemberName the name of the element to write to
	 * @param target the properties to write into the element
	 */
	public static final void writeProperties(XMLElement parent, String dataMemberName, Properties target) {
	  // Written as one "Prop" child per mapping, e.g. key "a" with value "1" becomes <Prop
	  // Key="a">1</Prop>.
	  XMLElement child = new XMLElement( null, dataMemberName );
	  if(writeIfNull(child,target)){
		// propertyNames also lists keys from the defaults chain. Those are written flat, so they
		// come back as ordinary entries of the result.
		Enumeration en    = target.propertyNames();
		String      key   = "";
		String      value = "";
        XMLElement  propertyMapping;
		while( en.hasMoreElements() ) {
		  key   = (String)en.nextElement();
	      value = target.getProperty(key);
          // Entries with a null key or value are skipped rather than written as IsNull.
          if(key != null && value != null){
            propertyMapping = new XMLElement(null,"Prop");
		    propertyMapping.setAttribute("Key",key);
            propertyMapping.setData(value);
            child.addChild(propertyMapping);
          }
        }
      }
      XMLElement oldChild = parent.getOptChild(dataMemberName);
      if(oldChild != null) {
        oldChild.replace(child);
      }
      else {
		parent.addChild(child);
      }
	}

	/**
	 * reads properties from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default properties
	 * 
	 * @param parent       the XMLElement from which to retrieve the properties
	 * @param dataMemberName  the name of the element from which to retrieve the properties
	 * @param def          the default properties value to return if no such element can be found
	 *
	 */
	public static final Properties readProperties(XMLElement parent, String dataMemberName, Properties def) {
      XMLElement propertiesHolder = getChildNoException(parent, dataMemberName);
	  if( propertiesHolder == null ) {
		  return def;
	  }
	  if(wasNull(propertiesHolder)) {
		  return null;
	  }
      Properties ret = new Properties();
      String     key;
      String     value;
      XMLElement mapping;
      // The result is always a new Properties with no defaults.
      for(int i=0;i<propertiesHolder.getNumChildren();i++) {
        mapping = propertiesHolder.getChild(i);
        key = mapping.getOptAttribute("Key");
        // Children lacking a Key attribute, or with an empty key, are skipped.
        if(key != null && !("".equals(key))) {
          value = mapping.getTrimmedData();
          // An entry with no data is dropped rather than stored as an empty value.
          if(value != null) {
            ret.setProperty(key,value);
          }
        }
      }
      return ret;
	}

	/**
	 * writes the passed XMLSerializable into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the XMLSerialiazble
	 * @param dataMemberName  the name of the element to write to
	 * @param target       the XMLSerializable to write into the element
	 */
	public static final void writeObject(XMLElement parent, String dataMemberName, XMLSerializableWriter target) {
	  XMLElement child = new XMLElement( null, dataMemberName );
	  if(writeIfNull(child,target)){
	    // The target writes its own content into the child it is given. The null marker is only
	    // set when target is null, so toXML never sees it.
	    target.toXML(child);
      }
      XMLElement oldChild = parent.getOptChild(dataMemberName);
      if(oldChild != null) {
        oldChild.replace(child);
      }
      else {
		parent.addChild(child);
      }
	}
	
	/**
	 * reads an XMLSerializable object from an element with the specified name from the passed XMLElement if possible,
	 * otherwise returns the default XMLSerializable object
	 * 
	 * @param parent       the XMLElement from which to retrieve the XMLSerializable object
	 * @param dataMemberName  the name of the element from which to retrieve the XMLSerializable object
	 *
	 * @param def          the default XMLSerializable object
     *
	 * @exception XMLSerializationException thrown if an error occurs while reading back the
	 *                                      XMLSerializable object
	 */
	public static final Object readObject(XMLElement parent, String dataMemberName, XMLSerializableReader reader, Object def) throws XMLSerializationException {
	  XMLElement element = getChildNoException(parent, dataMemberName);
	  if( element == null ) {
		  return def;
	  }
	  if(wasNull(element)) {
		  return null;
	  }
	  // The reader decides the type of the result; def is returned unchanged when the child is
	  // absent.
	  return reader.fromXML( element );
	}

	/**
	 * writes an array of XMLSerializable objects into the given element with the specified element name.
	 * 
	 * @param parent       the XMLElement in which to write the XMLSerialiazble array
	 * @param dataMemberName  the name of the element to write to
	 * @param targets      the array of XMLSerializable objects to write into the element
	 */
	public static final void writeObjectArray(XMLElement parent, String dataMemberName, XMLSerializableWriter[] targets) {
      writeObjectArray( parent, dataMemberName, targets, 0, (targets == null) ? 0 : targets.length );
    }

    /**
     * @see <A HREF="XMLSerialization#writeObjectArray(XMLElement,String,XMLSerializableWriter[])">writeObjectArray(XMLElement,String,XMLSerializableWriter[])</A>
     * @param len 1 plus the index of the final element to be written
     */
    public static final void writeObjectArray(XMLElement parent, String dataMemberName, XMLSerializableWriter[] targets, int start, int len) {
      writeObjectArray( parent, dataMemberName, targets, start, len, true );
    }

    /**
     * @see <A HREF="XMLSerialization#writeObjectArray(XMLElement,String,XMLSerializableWriter[])">writeObjectArray(XMLElement,String,XMLSerializableWriter[])</A>
     * @param len 1 plus the index of the final element to be written
     * @param ordered true if you care about preserving the order of the elements
     */
    public static final void writeObjectArray(XMLElement parent, String dataMemberName, XMLSerializableWriter[] targets, int start, int len, boolean ordered) {
      // len is an end index: targets start .. len-1 are written.
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,targets)){
        writeOrdered(arrayHolder,ordered);
        XMLElement arrayMemberElement;
        for(int i=start;i<len;i++) {
          arrayMemberElement = new XMLElement(null,ARRAY_MEMBER_EN);
          writeIndexIfOrdered(arrayMemberElement,ordered,i-start);
          if(writeIfNull(arrayMemberElement,targets[i])) {
            // Each member writes into its own entry element, so its contents sit next to the index
            // and IsNull attributes on that element.
            targets[i].toXML(arrayMemberElement);
          }
          arrayHolder.addChild(arrayMemberElement);
        }
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }

	/**
	 * reads an array of XMLSerializable objects from an element with the specified name from the passed
	 * XMLElement if possible, otherwise returns the default array of XMLSerializable objects
	 * 
	 * @param parent       the XMLElement from which to retrieve the XMLSerializable objects
	 * @param dataMemberName  the name of the element from which to retrieve the XMLSerializable objects
     *
	 * @param def          the default object array
     *
	 * @exception XMLSerializationException thrown if an error occurs while reading back the
	 *                                      XMLSerializable object array
	 */
	public static final Object[] readObjectArray(XMLElement parent, String dataMemberName, XMLSerializableReader reader, Object[] def) 
    throws XMLSerializationException {
      XMLElement arrayHolder = getChildNoException(parent, dataMemberName);
	  if( arrayHolder == null ) {
		  return def;
	  }
	  if(wasNull(arrayHolder)) {
		  return null;
	  }
	  // The reader allocates the array, so it chooses the component type; the length is the number
	  // of entry children.
	  Object[]      ret = reader.createArray(arrayHolder.getNumChildren());
	  XMLElement  arrayMemberElement;
      boolean       wasOrdered = wasOrdered(arrayHolder);
	  for( int i = 0; i < ret.length; i++ ) {
	    arrayMemberElement = arrayHolder.getChild(i);
        // Placement follows the same rules as readStringArray. A null member is stored as null
        // without calling fromXML.
        ret[getIndexIfOrdered(arrayMemberElement,i,wasOrdered)] =(wasNull(arrayMemberElement)) 
                                                                 ? null 
                                                                 : reader.fromXML(arrayMemberElement);
	  }
	  return ret;
    }

    /**
     * @param parent the parent XMLElement
     * @param dataMemberName what to call the XMLElement
     * @param target the XMLElement to write out.  It really is _just_ the XMlElement, not a wrapper around it.
     */
    public static final void writeXML(XMLElement parent, String dataMemberName, XMLElement target){
      // Looked up before the child is built, so an existing element of the same name is
      // overwritten rather than duplicated.
      XMLElement oldChild = parent.getOptChild(dataMemberName);
      XMLElement child = null;
      if(target == null){
        child = new XMLElement( null, dataMemberName );
        // Only marks the new child as null; the return value is not needed here.
        writeIfNull(child,null);
      }
      else if(! dataMemberName.equals(target.getElementName())){
        // When the target's name differs from the member name, a wrapper named after the member
        // takes the target's content. For a target named "Config" written as "settings", the
        // stored element is "settings" with RestoreName="Config".
        child = new XMLElement( null, dataMemberName );
        child.replace(target);
        // replace brings over the target's name too, so the member name is set again afterwards.
        child.setElementName(dataMemberName);
        child.addAttribute(RETRORE_NAME_TO,target.getElementName());
      }
      else{
        // With matching names and no existing child, the caller's element itself is attached to
        // parent rather than a copy.
        child = target;
      }
      if(oldChild != null){
        oldChild.replace(child);
      }
      else{
        parent.addChild(child);
      }
    }

    /**
     * Returns def when the member is absent and null when it was written as null. A renamed
     * element comes back as a new element carrying its original name. Otherwise the stored element
     * itself is returned.
     */
    public static final XMLElement readXML(XMLElement parent, String dataMemberName, XMLElement def){
      XMLElement element = getChildNoException(parent, dataMemberName);
      if(element == null){
        return def;
      }
      if(wasNull(element)){
        return null;
      }
      //We now know that element != null && element is _not_ IsNull
      String restoreNameTo = getAttributeNoException(element,RETRORE_NAME_TO);
      if(restoreNameTo != null){
        // The stored name is trimmed before use, so surrounding whitespace in the attribute is
        // ignored.
        restoreNameTo = restoreNameTo.trim();
        XMLElement ret = new XMLElement(null,restoreNameTo);
        ret.replace(element);
        ret.setElementName(restoreNameTo);
        // The marker is removed so the restored element matches what was passed to writeXML.
        ret.removeAttribute(RETRORE_NAME_TO);
        return ret;
      }
      else{
        return element;
      }
    }

    /*
     * This method does the bulk of the work for the 
     * writeObjectArray2(XMLElement,String,XMLSerializable2[],int,int)
     * method.  See those docs for details of this method's use.
     * @see #writeObjectArray2(XMLElement,String,XMLSerializable2[],int,int)
     * @param parent the parent XMLElement
     * @param dataMemberName what to call the XMLElement
     * @param target the target object
     */
    public static final void writeObject2(XMLElement parent, String dataMemberName, XMLSerializable2 target){
      XMLElement child = new XMLElement( null, dataMemberName );
      if(writeIfNull(child,target)){
        // The factory name goes on the same element that writeTo fills. writeTo must leave the
        // FactoryClass and IsNull attribute names alone or reading back breaks.
        child.setAttribute(FACTORY_AN,target.getFactoryClassName());
        target.writeTo(child);
      }
      XMLElement oldChild = parent.getOptChild(dataMemberName);
      if(oldChild != null) {
        oldChild.replace(child);
      }
      else {
        parent.addChild(child);
      }
    }

    /**
     * Rebuilds the value using the shared factory cache and the default loader.
     */
    public static final XMLSerializable2 readObject2(XMLElement parent, String dataMemberName, XMLSerializable2 def) throws XMLSerializationException{
      XMLElement element = parent.getOptChild(dataMemberName);
      if(element == null){
        return def;
      }
      if(wasNull(element)){
        return null;
      }
      // The factory is chosen by the element's FactoryClass attribute, not by def. A missing
      // attribute throws XMLSerializationException.
      return getFactory(element,s_defLoader,s_cache).restore(element,s_defLoader);
    }

    /**
     * Same as above, but both factory class lookup and restore use the given loader.
     */
    public static final XMLSerializable2 readObject2(XMLElement parent, String dataMemberName, XMLSerializable2 def, ClassLoader loader) throws XMLSerializationException{
      XMLElement element = parent.getOptChild(dataMemberName);
      if(element == null){
        return def;
      }
      if(wasNull(element)){
        return null;
      }
      // The shared cache is keyed by name only, so a factory created under one loader is reused
      // for later calls that pass another.
      return getFactory(element,loader,s_cache).restore(element,loader);
    }

    /**
     * Uses the given map instead of the shared cache; factories created on a miss are added to
     * that map.
     */
    public static final XMLSerializable2 readObject2(XMLElement parent, String dataMemberName, XMLSerializable2 def, XMLSerializable2FactoryMap factoryMapping) throws XMLSerializationException{
      XMLElement element = parent.getOptChild(dataMemberName);
      if(element == null){
        return def;
      }
      if(wasNull(element)){
        return null;
      }
      return getFactory(element,s_defLoader,factoryMapping).restore(element,s_defLoader);
    }

    /**
     * Both the factory map and the loader are supplied by the caller.
     */
    public static final XMLSerializable2 readObject2(XMLElement parent, String dataMemberName, XMLSerializable2 def, XMLSerializable2FactoryMap factoryMapping, ClassLoader loader) throws XMLSerializationException{
      XMLElement element = parent.getOptChild(dataMemberName);
      if(element == null){
        return def;
      }
      if(wasNull(element)){
        return null;
      }
      return getFactory(element,loader,factoryMapping).restore(element,loader);
    }

    /**
     * Writes the whole array; a null array is recorded as null.
     */
    public static final void writeObjectArray2(XMLElement parent, String dataMemberName, XMLSerializable2[] targets){
      writeObjectArray2(parent,dataMemberName,targets,0,(targets == null) ? 0 : targets.length); 
    }

    /**
     * This can be used to write an array of XMLSerializable2 objects.  Each objects factory
     * class name is independently stored as a qualifier in the resulting XMLElement.  This
     * means that eventhough the array might have homogeneous object types inside it, it
     * is possible to read it back in with the complimentary readObjectArray2() method and
     * have heterogeneous object types inside of it.
     * @param parent the parent XMLElement
     * @param dataMemberName what to call the XMLElement
     * @param targets an array of objects to serialize inside it
     * @param start the first index to write
     * @param len 1 plus the index of the final element to be written
     */
    public static final void writeObjectArray2(XMLElement parent, String dataMemberName, XMLSerializable2[] targets, int start, int len){
      XMLElement arrayHolder = new XMLElement( null, dataMemberName );
      if(writeIfNull(arrayHolder,targets)){
        // This is the runtime component type of the array, e.g. Foo for an array created as Foo[],
        // even when entries are subclasses of Foo.
        arrayHolder.setAttribute(ARRAY_CLASS,targets.getClass().getComponentType().getName());
        for(int i=start;i<len;i++){
          // Entry i is stored under the name "I" + (i - start), e.g. "I3", and carries its own
          // factory name.
          writeObject2(arrayHolder,INDEX_PREPEND+Integer.toString(i-start),targets[i]);
        }
      }
      XMLElement oldHolder = parent.getOptChild(dataMemberName);
      if(oldHolder != null) {
        oldHolder.replace(arrayHolder);
      }
      else {
        parent.addChild(arrayHolder);
      }
    }
    
    /**
     * Uses the shared factory cache and default loader. The holder must carry ArrayClass or
     * reading throws.
     */
    public static final XMLSerializable2[] readObjectArray2(XMLElement parent, String dataMemberName, XMLSerializable2[] def) throws XMLSerializationException{
      XMLElement arrayHolder = parent.getOptChild(dataMemberName);
      if(arrayHolder == null){
        return def;
      }
      if(wasNull(arrayHolder)){
        return null;
      }
      return readObjectArray2Impl(arrayHolder,dataMemberName,def,s_cache,s_defLoader);
    }

    /**
     * Uses the given factory map and the default loader.
     */
    public static final XMLSerializable2[] readObjectArray2(XMLElement parent, String dataMemberName, XMLSerializable2[] def, XMLSerializable2FactoryMap factoryMapping) throws XMLSerializationException{
      XMLElement arrayHolder = parent.getOptChild(dataMemberName);
      if(arrayHolder == null){
        return def;
      }
      if(wasNull(arrayHolder)){
        return null;
      }
      return readObjectArray2Impl(arrayHolder,dataMemberName,def,factoryMapping,s_defLoader);
    }

    /**
     * Uses the shared factory cache and the given loader.
     */
    public static final XMLSerializable2[] readObjectArray2(XMLElement parent, String dataMemberName, XMLSerializable2[] def, ClassLoader loader) throws XMLSerializationException{
      XMLElement arrayHolder = parent.getOptChild(dataMemberName);
      if(arrayHolder == null){
        return def;
      }
      if(wasNull(arrayHolder)){
        return null;
      }
      return readObjectArray2Impl(arrayHolder,dataMemberName,def,s_cache,loader);
    }

    /**
     * Both the factory map and the loader are supplied by the caller.
     */
    public static final XMLSerializable2[] readObjectArray2(XMLElement parent, String dataMemberName, XMLSerializable2[] def, XMLSerializable2FactoryMap factoryMapping, ClassLoader loader) throws XMLSerializationException{
      XMLElement arrayHolder = parent.getOptChild(dataMemberName);
      if(arrayHolder == null){
        return def;
      }
      if(wasNull(arrayHolder)){
        return null;
      }
      return readObjectArray2Impl(arrayHolder,dataMemberName,def,factoryMapping,loader);
    }

	/**
	 * reads an array of XMLSerializable2 objects from the given array holder element
	 * 
	 * @param arrayHolder  the XMLElement holding the serialized array
	 * @param dataMemberName  the name of the element holding the array
     *
	 * @param def          the default object array
     * @param factoryMapping the map from classname to factories
     * @param loader a classloader to use if the default classloader needs to be overridden
     *
	 * @exception XMLSerializationException thrown if an error occurs while reading back the
	 *                                      XMLSerializable object array
	 */
	private static final XMLSerializable2[] readObjectArray2Impl(XMLElement arrayHolder, String dataMemberName, XMLSerializable2[] def, XMLSerializable2FactoryMap factoryMapping, ClassLoader loader)
    throws XMLSerializationException {
      String classOfArray    = arrayHolder.getOptAttribute(ARRAY_CLASS);
      if(classOfArray == null){
        // Without ArrayClass the array type cannot be rebuilt, so this fails rather than guessing.
        throw new XMLSerializationException("Array class undefined.  Document corrupted?");
      }
      XMLSerializable2[] ret = null;
      try{
        // initialize=false avoids running static initializers just to look up the class.
        Class componentClass = Class.forName(classOfArray,false,loader);
        if(! XMLSerializable2.class.isAssignableFrom(componentClass)){
          // This exception is thrown inside the try, so the catch below rewraps it with this one
          // as its cause.
          throw new XMLSerializationException("Class "+classOfArray+" is not an XMLSerializable2");
        }
        // Sized by child count. Entry names must therefore be "I0" .. "I(n-1)" for n children; a
        // larger index throws ArrayIndexOutOfBoundsException.
        ret = (XMLSerializable2[])Array.newInstance(componentClass,arrayHolder.getNumChildren());
      }
      catch(Exception ex){
        throw new XMLSerializationException("Unable to create an array of class "+classOfArray,ex);
      }

      XMLElement arrayMemberElement;
      int        retIndex;
      
	  for( int i = 0; i < ret.length; i++ ) {
	    arrayMemberElement = arrayHolder.getChild(i);
        // The slot comes from the entry's name, not its document position.
        retIndex = aaToI(arrayMemberElement);
        // The entry is looked up again by name under the holder. Each entry's own factory decides
        // its class, so the result must be assignable to the component class or the store throws
        // ArrayStoreException.
        ret[retIndex] = readObject2(arrayHolder,arrayMemberElement.getElementName(),null,factoryMapping,loader);
      }
	  return ret;
    }

    //---------------- XMLSerializable2 special helper methods --------------

    public static void flushFactoryMap(){
      // Later reads create each factory again by reflection; registrations made through
      // mapFactoryToClassName are lost.
      s_cache.clear();
    }

    /**
     * @return the old factory, if there was one, null otherwise
     */
    public static XMLSerializable2Factory mapFactoryToClassName(String name, XMLSerializable2Factory factory){
      // A registered factory is found before reflection is tried, so the named class need not be
      // loadable.
      return s_cache.map(name,factory);
    }

    //---------------- XMLSerializable2 private implementation--------------
    
    private static String getFactoryNameFromXML(XMLElement element) throws XMLSerializationException{
      String factoryName = element.getOptAttribute(FACTORY_AN);
      if(factoryName == null){
        // Every non-null XMLSerializable2 element written by writeObject2 has this attribute, so
        // its absence means the element came from elsewhere.
        throw new XMLSerializationException("No Factory class defined.  Document corruption?");
      }
      return factoryName;
    }

    private static XMLSerializable2Factory getFactory(XMLElement element, ClassLoader loader, XMLSerializable2FactoryMap map)
    throws XMLSerializationException{
      return getFactory(getFactoryNameFromXML(element),loader,map);
    }
    
    private static XMLSerializable2Factory getFactory(String name, ClassLoader loader, XMLSerializable2FactoryMap map)
    throws XMLSerializationException{
      // Map first; on a miss the factory is created once and stored, so later reads of the same
      // name reuse that instance.
      XMLSerializable2Factory ret = map.get(name);
      if(ret == null){
        ret = createFactory(name,loader);
        map.map(name,ret);
      }
      return ret;
    }

    private static XMLSerializable2Factory createFactory(String className, ClassLoader loader) throws XMLSerializationException{
      try{
        Class factoryClass = Class.forName(className,false,loader);
        if(! XMLSerializable2Factory.class.isAssignableFrom(factoryClass)){
          // Thrown inside the try and rewrapped by the catch below.
          throw new XMLSerializationException("Class "+className+" is not an XMLSerializable2Factory");
        }
        // The factory class needs an accessible no-argument constructor; any failure comes out as
        // XMLSerializationException.
        return (XMLSerializable2Factory)factoryClass.newInstance();
      }
      catch(Exception ex){
        throw new XMLSerializationException("Exception creating factory of class "+className,ex);
      }
    }

    private static final String iToA(int i){
      int adjusted = i+I_TO_A_OFFSET;
      // Values -255..255 use the table, e.g. 5 gives entry 261, "5". All other values use
      // Integer.toString.
      if(adjusted > 0 && adjusted < I_TO_A_RANGE){
        return I_TO_A_STRS[adjusted];
      }
      else{
        return Integer.toString(i);
      }
    }

    private static final int getIndexIfOrdered(XMLElement element, int currentIndex, boolean wasOrdered)
    throws XMLSerializationException{
      // Unordered arrays use document position.
      if(! wasOrdered)
        return currentIndex;
      // Each entry of an ordered array must carry a parseable index; a missing or bad one fails
      // the whole read.
      String indexString = getAttributeNoException(element,ORDER_INDEX_AN);
      if(indexString == null){
        throw new XMLSerializationException("Ordered List/Array element "+element.getElementName()+" did not have an index");
      }
      try{
        return Integer.parseInt(indexString);
      }
      catch(Exception ex){
        throw new XMLSerializationException("Order index of "+indexString+" could not be parsed into a valid index on element "+element.getElementName());
      }
    }

    private static final void writeIndexIfOrdered(XMLElement element, boolean ordered, int index){
      // The index is written only for ordered arrays, so unordered output stays smaller.
      if(ordered)
        element.setAttribute(ORDER_INDEX_AN,iToA(index));
    }

    private static final void writeOrdered(XMLElement element, boolean ordered){
      // Nothing is written when ordered is false; absence of the attribute reads as unordered.
      if(ordered)
        element.setAttribute(IS_ORDERED_AN,"true");
    }
    
    private static final boolean wasOrdered(XMLElement element){
      String wasOrdered = getAttributeNoException(element,IS_ORDERED_AN);
      // Only text that Boolean.valueOf reads as true counts; a missing attribute or any other
      // value means unordered.
      if(wasOrdered == null || ! Boolean.valueOf(wasOrdered).booleanValue())
        return false;
      else
        return true;
    }


    /**
     * Returns true when obj is non-null, i.e. when the caller should go on to write content. For
     * null, the IsNull attribute is set and false returned.
     */
    private static final boolean writeIfNull(XMLElement element, Object obj){
      if(obj == null){
        element.setAttribute(IS_NULL_AN,"true");
        return false;
      }
      else{
        return true;
      }
    }

    private static final boolean wasNull(XMLElement element){
      String isNull = getAttributeNoException(element,IS_NULL_AN);
      // A missing attribute or any text other than "true" in any case means not null.
      if(isNull == null || ! Boolean.valueOf(isNull).booleanValue())
        return false;
      else
        return true;
    }

    private static final String readSingleValue(XMLElement parent, String elementName){
      XMLElement element = getChildNoException(parent,elementName);
      // Both an absent child and a lookup failure give null, which the readers turn into their
      // default.
      return element == null ? null : element.getTrimmedData();
    }

    private static final void writeSingleValue(XMLElement parent, String elementName, String value){
      XMLElement child = new XMLElement(null, elementName);
      // Unlike the object writers, this never sets IsNull, so a single value cannot be stored as
      // null.
      child.setData(value);
      XMLElement oldChild = parent.getOptChild(elementName);
      if(oldChild != null){
        oldChild.replace(child);
      }
      else{
        parent.addChild(child);
      }
    }

    /**
     * Looks up a child element, converting any exception into a null result.
     * @param parent     the parent element
     * @param elementName the name of the child to obtain
     * @return the XMLElement that contains the desired child or null if not found
     */
    private static final XMLElement getChildNoException(XMLElement parent, String elementName) {
      try{
		return parent.getChild(elementName);
      }
      catch(Exception thisSucks){
        return null;
      }
    }

    /**
     * Looks up an attribute, converting the case of a non-existant
     * attribute (or any other exception) into a null result.
     * @param element     the parent element
     * @param attributeName the name of the attribute to obtain
     * @return the attribute value or null if not found
     */
    private static final String getAttributeNoException(XMLElement element, String attributeName) {
      try{
		return element.getAttribute(attributeName);
      }
      catch(Exception thisSucks){
        return null;
      }
    }

    private static final int aaToI(XMLElement element)
    throws XMLSerializationException{
      try{
        // Drops the prefix and parses the rest, e.g. "I12" gives 12. Any name that does not parse
        // throws XMLSerializationException.
        return Integer.parseInt(element.getElementName().trim().substring(INDEX_PREPEND.length()));
      }
      catch(Exception ex){
        throw new XMLSerializationException("Invalid index name: "+element.getElementName());
      }
    }

    private static final String[] flatStringToArray(String flatArray){
      // Null or blank text yields a zero-length array, never null.
      if(flatArray == null)
        return new String[0];
      flatArray = flatArray.trim();
      if("".equals(flatArray))
        return new String[0];
      // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
      // feed, so values split across lines still parse.
      StringTokenizer tokenizer = new StringTokenizer(flatArray);
      int numTokens = tokenizer.countTokens();
      ArrayList ret = new ArrayList(numTokens);
      for(int i=0;i<numTokens;i++){
        String token = tokenizer.nextToken().trim();
        // Kept as a guard; the result may be shorter than countTokens suggested.
        if(!("".equals(token))){
          ret.add(token);
        }
      }

      return (String[])ret.toArray( new String[ret.size()] );
    }

    /**
     * Round-trips a short array through writeShortArray and readShortArray and prints both. The
     * values sit on both sides of the iToA table's edges.
     */
    public static void main(String[] args) throws Exception {
        short[] shorts = new short[] { 253,254,255,256,300,-257,-256,-200,800 };
        System.out.println("Shorts were:");
        for(int i=0;i<shorts.length;i++)
          System.out.println("" + shorts[i]);
        XMLElement element = new XMLElement(null,"Top");
        writeShortArray(element,"foo",shorts);
        System.out.println(element.toXMLString());
        shorts = readShortArray(element,"foo",null);
        System.out.println("Shorts now are:");
        for(int i=0;i<shorts.length;i++)
          System.out.println("" + shorts[i]);
    }

    // Test data
    static String strs[] = new String[]{"one",null,"three"};
    static byte   bytes[] = new byte[]{'(',')'};
}
