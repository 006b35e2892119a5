/*
 * Holds a password in encrypted form together with a four-byte salt, and records that salt as a
 * decimal integer attribute named by SALT_STRING whenever it changes. The IP-address constructor
 * turns a dotted address into the salt bytes. encryptThenSetPassword and decryptPassword both pass
 * the same stored salt to PasswordUtil, so an element must keep its salt to read back what it
 * encrypted.
 */
package landavio.security;

import java.util.StringTokenizer;

import landavio.Element;
import landavio.StringElement;

/**
 * A string element whose value is an encrypted password.  The salt
 * used for encryption is derived from an IP address and is stored
 * as an attribute.
 */
public class EncryptedPasswordElement extends StringElement
{
  public static String ENCRYPTED_PASSWORD_TYPE = "EncryptedPassword";
  public static String SALT_STRING = "salt";

  private byte[] m_salt;

  public EncryptedPasswordElement(Element parent, String name, String label,
                                  String value, byte[] salt)
  {
    super(parent,name,label,value);
    setSalt(salt);
  }

  public EncryptedPasswordElement(Element parent, byte[] salt)
  {
    this(parent, "Password","Password", "", salt);
  }

  public EncryptedPasswordElement(Element parent, String remoteIPAddress)
  {
    // A zeroed four-byte array meets setSalt's need of at least four bytes until the parsed
    // address replaces it.
    this(parent, new byte[4]);
    byte[] saltvalue = getIPBytes(remoteIPAddress);
    setSalt(saltvalue);
  }

  public String decryptPassword() throws Exception
  {
    String encryptedPassword = getString();
    // A null or empty value gives "" without calling PasswordUtil.
    if( encryptedPassword == null || "".equals(encryptedPassword) )
    {
      return "";
    }
    return PasswordUtil.decryptPassword(getString(), m_salt);
  }

  public void encryptThenSetPassword(String plainTextPassword) throws Exception
  {
    String encRiedPassword =
      PasswordUtil.encryptPassword(plainTextPassword, m_salt);
    setValue(encRiedPassword);
  }

  public String getType()
  {
    return ENCRYPTED_PASSWORD_TYPE;
  }

  public void setSalt( byte[] salt )
  {
    int saltval = 0;
    saltval |= (0xFF & salt[0]);
    saltval |= (0xFF00 & (salt[1] << 8));
    saltval |= (0xFF0000 & (salt[2] << 16));
    saltval |= (0xFF000000 & (salt[3] << 24));
    setAttribute(SALT_STRING, Integer.toString(saltval));
    m_salt = salt;
  }

  private byte[] getIPBytes( String remoteIPAddress )
  {
    // The first octet goes to index 3 and the last to index 0; each value keeps only its low 8
    // bits, so 300 becomes 44, and a parse failure leaves the unparsed bytes zero.
    byte[]  ipbytes    = new byte[4];
    int[]   ip         = new int[4];
    try
    {
      StringTokenizer st = new StringTokenizer(remoteIPAddress, ".");
      ipbytes[3] = (byte)(0xFF & (Integer.parseInt(st.nextToken())));
      ipbytes[2] = (byte)(0xFF & (Integer.parseInt(st.nextToken())));
      ipbytes[1] = (byte)(0xFF & (Integer.parseInt(st.nextToken())));
      ipbytes[0] = (byte)(0xFF & (Integer.parseInt(st.nextToken())));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return ipbytes;
  }
}
