package landavio.ssim.config;

import java.util.Random;

import landavio.security.PasswordUtil;
import landavio.security.SHA1PRNG;
import landavio.ssim.config.elements.SecureItem;
import landavio.util.Base64;

/**
 * The passwords of the service accounts, one item per account:
 * 20001 the router (landavio.stamr), 20002 presence (landavio.presence),
 * 20003 IM (landavio.im). b1 holds the password key, b2 the password
 * encrypted under it with PasswordUtil, both Base64.
 */
public class SSIMAccountsConfig extends ConfigDb
{
	public static final String KEYNAME = "accounts";

	private static Random s_random = new SHA1PRNG();

	public SSIMAccountsConfig()
	{
		super(KEYNAME);
	}

	/**
	 * Returns the password of the account, or null when there is none.
	 */
	public String getValue(String key)
		throws Exception
	{
		ConfigElement e = searchElement("", "name", key);
		if (e == null)
			return null;
		SecureItem item = new SecureItem(e);
		return PasswordUtil.decryptPassword(item.getB2(), Base64.decode(item.getB1()));
	}

	public void setValue(String key, String value)
		throws Exception
	{
		byte[] pwdkey = new byte[16];
		s_random.nextBytes(pwdkey);

		SecureItem item = new SecureItem();
		item.setName(key);
		item.setB1(Base64.encode(pwdkey));
		item.setB2(PasswordUtil.encryptPassword(value, pwdkey));
		findAndReplaceOrAdd("", "name", key, item.getElement());
	}
}
