/*
 * Response codes as fixed instances, each pairing a number with a phrase. Every constructor call
 * registers the instance in a static map keyed by the decimal text of its number. toCode looks
 * codes up there by that text, so a code read as ASCIIString maps back to its registered instance.
 */
package landavio.stamr.common;

import java.util.HashMap;

import landavio.util.ASCIIString;

public class SMRPCode
{
	public int getCodeValue()
	{
		return m_code;
	}

	public ASCIIString getCodePhrase()
	{
		return m_phrase;
	}

	public String toString()
	{
		return ""+m_code+" "+m_phrase.toString();
	}

	public static SMRPCode toCode(ASCIIString code)
	{
		SMRPCode c=(SMRPCode)s_codes.get(code);
		if(c == null)
		{
			// An unlisted code such as 299 gets a new instance with this placeholder phrase. Its
			// constructor registers it too, so a later lookup of 299 returns that same instance.
			// Text that is not numeric makes parseInt throw NumberFormatException.
			c=new SMRPCode(Integer.parseInt(code.toString()),
			               "UNKNOWN RESPONSE CODE");
		}
		return c;
	}

	protected SMRPCode(int code, String phrase)
	{
		m_code=code;
		m_phrase=new ASCIIString(phrase);
		s_codes.put(new ASCIIString(String.valueOf(code)), this);
	}

	/**
	 * This map is declared before the constants below, so static initialisation creates it before
	 * the first constructor call puts into it. Moving it after them would leave it null during
	 * registration.
	 */
	private static HashMap s_codes=new HashMap();

	private final int m_code;
	private final ASCIIString m_phrase;

	public static final SMRPCode OK=new SMRPCode(200, "OK");
	public static final SMRPCode ACCEPTED=new SMRPCode(202, "ACCEPTED");

	public static final SMRPCode BAD_REQUEST=new SMRPCode(400, "BAD REQUEST");
	public static final SMRPCode UNAUTHORIZED=new SMRPCode(401, "UNAUTHORIZED");
	public static final SMRPCode FORBIDDEN=new SMRPCode(403, "FORBIDDEN");
	public static final SMRPCode NOT_FOUND=new SMRPCode(404, "NOT FOUND");
	public static final SMRPCode NOT_ACCEPTABLE=new SMRPCode(406, "NOT ACCEPTABLE");
	public static final SMRPCode REQUEST_TIMEOUT=new SMRPCode(408, "REQUEST TIMEOUT");
	public static final SMRPCode CONFLICT=new SMRPCode(409,
	                                            "CONFLICT");
	public static final SMRPCode SECURITY_CHECK_FAILED=
	   new SMRPCode(451, "SECURITY CHECK FAILED");

	public static final SMRPCode INTERNAL_ERROR = new SMRPCode(500,
	                                              "INTERNAL SERVER ERROR");
	public static final SMRPCode NOT_IMPLEMENTED = new SMRPCode(501,
	                                               "NOT IMPLEMENTED");
	public static final SMRPCode SERVICE_UNAVAILABLE = new SMRPCode(503,
	                                                   "SERVICE UNAVAILABLE");
	public static final SMRPCode PROTOCOL_VERSION_NOT_SUPPORTED = new SMRPCode(
	                                                   505,
	                                                   "PROTOCOL VERSION NOT SUPPORTED");


	public static final SMRPCode ESRP_1_ERROR = new SMRPCode(591,
	                                             "ESRP FAILED IN PHASE 1");
	public static final SMRPCode ESRP_2_ERROR = new SMRPCode(592,
												 "ESRP FAILED IN PHASE 2");

}
