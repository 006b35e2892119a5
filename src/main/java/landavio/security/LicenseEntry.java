/*
 * Holds one license record and converts it to and from a compact binary form through Buffer and
 * BufferUtil, and to and from XML through XMLSerialization. Expiry is kept as epoch milliseconds
 * and turned into text with DATE_FORMAT_TEMPLATE for display and XML. Each format has its own
 * defaults for absent values, so a field missing from XML and one missing from bytes can read back
 * differently.
 */
package landavio.security;

import java.text.SimpleDateFormat;
import java.util.Date;

import landavio.io.Buffer;
import landavio.io.BufferUtil;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

/**
 * A single license entry: resource name, expiration, number of units
 * and the licensed company and contact person.
 */
public final class LicenseEntry implements XMLSerializableWriter
{

  /**
   * Used both to format and to parse the XML Expires value, so changing it stops older XML from
   * parsing; it keeps only whole seconds.
   */
  public static final String DATE_FORMAT_TEMPLATE = "MM/dd/yyyy HH:mm:ss zzz";

  private static final String RESOURCE_NAME_EN = "ResourceName";
  private static final String EXPIRES_ON_EN = "Expires";
  private static final String NUM_UNITS_EN = "Units";
  private static final String LIC_PERSON_EN = "LicenseContact";
  private static final String LIC_COMPANY_EN = "LicensedCompany";
  
  private static final String DEF_LICENSED_TO_COMPANY = "Evaluation";
  private static final String DEF_LICENSED_TO_PERSON = "Anonymous"; 
  
  private String m_resourceName;

  //Number of milliseconds since January 1, 1970, 00:00:00 GMT
  //({@link Date#getTime}).
  private long m_expiresOn;

  private int m_numUnits;
  
  private String m_licCompany;
  private String m_licPerson;
  
  public LicenseEntry()
  {
    // Long.MAX_VALUE and Integer.MAX_VALUE give an unbounded expiry and unit count; the resource
    // name stays null.
    this(null, Long.MAX_VALUE, Integer.MAX_VALUE, 
        DEF_LICENSED_TO_COMPANY, DEF_LICENSED_TO_PERSON);
  }
  
  public LicenseEntry(String resourceName)
  {
    this(resourceName, Long.MAX_VALUE, Integer.MAX_VALUE, 
        DEF_LICENSED_TO_COMPANY, DEF_LICENSED_TO_PERSON);
  }
  
  public LicenseEntry(String resourceName, long expiresOn, int numUnits)
  {
    this(resourceName, expiresOn, numUnits, 
        DEF_LICENSED_TO_COMPANY, DEF_LICENSED_TO_PERSON);
  }

  public LicenseEntry(String resourceName, long expiresOn, int numUnits, 
                      String licCompany, String licPerson)
  {
    m_resourceName = resourceName;
    m_expiresOn = expiresOn;
    m_numUnits = numUnits;
    m_licCompany = licCompany;
    m_licPerson = licPerson;
  }
  
  public void setResourceName(String resourceName)
  {
    m_resourceName = resourceName;
  }
  
  public String getResourceName()
  {
    return m_resourceName;
  }

  public void setExpiresOn(long expiresOn)
  {
    m_expiresOn = expiresOn;
  }

  /**
   * Any failure, including a null argument, sets the expiry to 0 instead of throwing.
   */
  public void setExpiresOn(String expiresOn)
  {
    try
    {
      m_expiresOn = new SimpleDateFormat(DATE_FORMAT_TEMPLATE)
        .parse(expiresOn).getTime();
    }
    catch(Exception e)
    {
      //set it to epoch year 1970
      m_expiresOn = 0;
    }
  }

  public long getExpiresOn()
  {
    return m_expiresOn;
  }

  public void setNumUnits(int numUnits)
  {
    m_numUnits = numUnits;
  }

  public int getNumUnits()
  {
    return m_numUnits;
  }
  
  public void setLicCompany(String licCompany)
  {
    m_licCompany = licCompany;
  }

  public String getLicCompany()
  {
    return m_licCompany;
  }
  
  public void setLicPerson(String licPerson)
  {
    m_licPerson = licPerson;
  }

  public String getLicPerson()
  {
    return m_licPerson;
  }
  
  public static LicenseEntry fromBytes(byte[] b)
  {
    return fromBytes(b,0,b.length);
  }
  
  public String toString()
  {
    String dateString = null;
    try
    {
      // On a formatting failure the raw millisecond count is shown instead.
      dateString = new SimpleDateFormat(DATE_FORMAT_TEMPLATE)
        .format(new Date(m_expiresOn));
    }
    catch(Exception e)
    {
      //default to the epoch milliseconds.
      dateString = "" + m_expiresOn;
    }
    return new StringBuffer("Resource: ").append(m_resourceName)
      .append(", Expires: ").append(dateString)
      .append(", NumUnits: ").append(m_numUnits)
      .append(", Licensed to: ").append(m_licPerson)
      .append(" at ").append(m_licCompany)
      .toString();
  }

  public String getExpiresOnString()
  {
    try
    {
      String dateString = new SimpleDateFormat(DATE_FORMAT_TEMPLATE)
        .format(new Date(m_expiresOn));
      return dateString;
    }
    catch(Exception e)
    {
      // toXML writes this null as the Expires value, which reads back as 0.
      return null;
    }
  }

  public static LicenseEntry fromBytes(byte[] b, int offset, int len)
  {
    // Field order must match toBytes exactly: a null flag and optional string for the resource,
    // then the long expiry, the int units, then flag and string for company and person.
    Buffer buff = new Buffer(b,offset, len);
    String resourceName = null;
    //see if it's a non-null resource name.
    if( ! BufferUtil.readBoolean(buff) )
    {
      //it isn't null.
      resourceName = BufferUtil.readString(buff);
    }
    long expiresOn = BufferUtil.readLong(buff);
    int numUnits = BufferUtil.readInt(buff);
    
    //same thing a resourcename bytes
    String licCompany = DEF_LICENSED_TO_COMPANY;
    // A null company or person written by toBytes reads back as the default rather than null,
    // while a null resource name stays null.
    if( ! BufferUtil.readBoolean(buff) )
    {
      //it isn't null.
      licCompany = BufferUtil.readString(buff);
    }
    //same thing a resourcename bytes
    String licPerson = DEF_LICENSED_TO_PERSON;
    if( ! BufferUtil.readBoolean(buff) )
    {
      //it isn't null.
      licPerson = BufferUtil.readString(buff);
    }
    return new LicenseEntry(resourceName, expiresOn, numUnits,
                            licCompany, licPerson);
  }

  public byte[] toBytes()
  {
    Buffer buff = new Buffer();
    // The flag is true when the value is null, so a string follows only after a false flag, as
    // fromBytes expects.
    BufferUtil.writeBoolean(buff, m_resourceName == null);
    if( m_resourceName != null )
    {
      BufferUtil.writeString(buff, m_resourceName);
    }
    BufferUtil.writeLong(buff, m_expiresOn);
    BufferUtil.writeInt(buff, m_numUnits);
    
    BufferUtil.writeBoolean(buff, m_licCompany == null);
    if( m_licCompany != null )
    {
      BufferUtil.writeString(buff, m_licCompany);
    }
    BufferUtil.writeBoolean(buff, m_licPerson == null);
    if( m_licPerson != null )
    {
      BufferUtil.writeString(buff, m_licPerson);
    }
    
    
    // Copies only the written content, starting at buff.tail, into a new array of exactly
    // buff.length() bytes.
    byte[] copy = new byte[buff.length()];
    System.arraycopy(buff.bytes, buff.tail, copy, 0, copy.length);
    return copy;
  }
  
  /* implements XMLSerializableWriter */
  public void toXML(XMLElement el)
  {
    XMLSerialization.writeString(el, RESOURCE_NAME_EN, m_resourceName);
    // Expiry goes out as formatted text, so milliseconds are dropped and a formatting failure
    // writes null.
    XMLSerialization.writeString(el, EXPIRES_ON_EN, getExpiresOnString());
    XMLSerialization.writeInt(el, NUM_UNITS_EN, m_numUnits);
    XMLSerialization.writeString(el, LIC_PERSON_EN, m_licPerson);
    XMLSerialization.writeString(el, LIC_COMPANY_EN, m_licCompany);
  }

  /*
   * Accessors
   */

  /*
   * Returns an {@link XMLSerializableReader} appropriate for reading back
   * {@link LicenseEntry} instances written with
   * this class's {@link #toXML(XMLElement)} method, and for creating
   * arrays of LicenseEntries.
   */
  public static final XMLSerializableReader getReader()
  {
    // Returns the single shared s_reader instance.
    return s_reader;
  }

  /*
   * Static Members and Initializers
   */

  /*
   * An {@link XMLSerializableReader} for reading back
   * {@link LicenseEntry} instances written with
   * this class's {@link #toXML(XMLElement)} method, and for creating
   * arrays of LicenseEntries.
   */
  public static final LicenseEntryReader s_reader =
    new LicenseEntryReader();

  /* constructors for XML serialization */

  LicenseEntry(XMLElement el)
    throws XMLSerializationException
  {
    // Absent XML values fall back to null name, expiry 0, zero units and "Unknown Person"/"Unknown
    // Company", unlike the binary and no-arg defaults.
    m_resourceName = XMLSerialization.readString(el, RESOURCE_NAME_EN, null);
    setExpiresOn(XMLSerialization.readString(el, EXPIRES_ON_EN, null));
    m_numUnits = XMLSerialization.readInt(el, NUM_UNITS_EN, 0);
    m_licPerson = 
      XMLSerialization.readString(el, LIC_PERSON_EN, "Unknown Person");
    m_licCompany =
      XMLSerialization.readString(el, LIC_COMPANY_EN, "Unknown Company");
  }

}
