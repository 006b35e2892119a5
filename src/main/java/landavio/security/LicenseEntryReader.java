package landavio.security;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

/**
 * This creates a new instance of {@link LicenseEntry} from an
 * {@link XMLElement}, as well as empty arrays of this class in
 * {@link #createArray(int)}.
 */
class LicenseEntryReader implements XMLSerializableReader 
{
  /**
   * Returns a new instance of {@link LicenseEntry} built from the
   * supplied {@link XMLElement}.
   *
   * @exception XMLSerializationException
   * if the supplied {@link XMLElement} is not a valid LicenseEntry.
   */
  public Object fromXML(XMLElement el)
    throws XMLSerializationException
  {
    return new LicenseEntry(el);
  }
  
  /**
   * Returns an empty array of {@link LicenseEntry}s of the
   * requested length.
   */
  public Object[] createArray(int length)
  {
    return new LicenseEntry[length];
  }
}
