package landavio.stamr.common;

import landavio.security.AESPRNG;
import landavio.security.Cipher;
import landavio.security.MAC;
import landavio.util.ASCIIString;

/**
 *
 *	Set of general utility functions
 *
 */
public class Utilities
{
	private final static AESPRNG s_rng = new AESPRNG();

	public Utilities()
	{}

	/**
	 * Returns the text between the first ':' and the first '/', e.g. "a:bob/x" gives "bob".
	 * Without '/', returns what follows ':' or the whole string. "a:/x" gives start=2, end=2 and
	 * throws.
	 */
	public static ASCIIString extractPrincipal(ASCIIString res)
	{
		int start = res.indexOf(':') + 1;
		int end = res.indexOf('/');

		if (end == -1)
		{
			if (start > 0)
			{	return res.substring(start);
			}

			return res;
		}

		if (end <= start)
		{	throw new IllegalArgumentException(new StringBuffer().append("improper resource name: ").append(res).toString());
		}

		return res.substring(start, end);
    }

	/**
	 * Convenience routine to call the AES cipher
	 */
	public static byte[] encryptBuffer(byte[] buf, byte[] key)
	{ 
		Cipher cipher = Cipher.getInstance("AES", s_rng);
		// mode 0: encrypt
		cipher.init(0, key);
		byte[] ciphertext = cipher.transform(buf);
		return ciphertext;
	}

	/**
	 * Convenience routine to call the AES cipher
	 */
	public static byte[] decryptBuffer(byte[] buf, byte[] key)
	{
		Cipher cipher = Cipher.getInstance("AES", s_rng);
		// mode 1: decrypt
		cipher.init(1, key);
		byte[] cleartext = cipher.transform(buf);
		return cleartext;
	}

	/**
	 * Convenience routine to call HMAC
	 */
	public static byte[] hmacBuffer(byte[] buf, byte[] key)
	{ 
		MAC mac = new MAC();
		byte[] hmacBody = mac.hmac_sha1(key, buf);
		return hmacBody;
	}

	/**
	 * Convenience routine to extract a key from a byte buffer
	 */
	public static byte[] breakKey(byte[] buf, int offset, int len)
	{
		// Copies len bytes starting at offset, e.g. offset 16, len 16 takes bytes 16..31. A buffer
		// too short throws ArrayIndexOutOfBoundsException.
		byte[] r = new byte[len];

		for (int i = 0; i < len; i++)
		{	r[i] = buf[offset + i];
		}

		return r;
	}
}
