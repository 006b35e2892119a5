/*
 * Holds the header names shared by the SMRP packet classes as ASCIIString constants. Code that
 * sets or reads a header refers to one shared instance instead of spelling the name again. Each
 * constant is built once, when the class loads.
 */
package landavio.stamr.common;

import landavio.util.ASCIIString;

/**
 * general class for Secure Mail Resolution Protocol Resolution Request
 *
 */
public class SMRP
{
	public SMRP()
	{}

	public static final ASCIIString SEQ_H = new ASCIIString("Seq");
	public static final ASCIIString TO_H = new ASCIIString("To");
	/**
	 * SMRPClose stores its sender identifier under this name.
	 */
	public static final ASCIIString FROM_H = new ASCIIString("From");
	public static final ASCIIString RECEIVED_BY_H =
	                     new ASCIIString("Received-By");
	public static final ASCIIString DATE_H = new ASCIIString("Date");
	public static final ASCIIString CONTENT_LENGTH_H =
	                   new ASCIIString("Content-Length");
	public static final ASCIIString CONTENT_TYPE_H =
	                     new ASCIIString("Content-Type");
	public static final ASCIIString AUTHORIZED_SENDER_ROLE_H =
	                   new ASCIIString("Authorized-Sender-Role");
	public static final ASCIIString SENDER_H =
	                    new ASCIIString("Sender");
	public static final ASCIIString MISSING_RECEIVER_H =
	                     new ASCIIString("Missing-Receiver");
	public static final ASCIIString KEY_ID_H=new ASCIIString("Key-ID");
	public static final ASCIIString CONTENT_SHA1_DIGEST_H =
	                     new ASCIIString("Content-SHA1-Digest");
	public static final ASCIIString ENCRYPTED_LENGTH_H =
	                     new ASCIIString("Encrypted-Length");
	/**
	 * SMRPOutputStream.send overwrites this header on each outgoing packet just before writing it.
	 * The value comes from the stream's own counter, which starts at 1 and rises by one per
	 * packet.
	 */
	public static final ASCIIString MESSAGEID_H=
	                     new ASCIIString("Message-ID");
	public static final ASCIIString CONTENT_HMAC_H =
	                     new ASCIIString("Content-HMAC");
	public static final ASCIIString SERVICE_H = new ASCIIString("Service");
	public static final ASCIIString STATUS_H = new ASCIIString("Status");
	public static final ASCIIString METHOD_H = new ASCIIString("Method");
	public static final ASCIIString ERROR_MESSAGE_H =
	                     new ASCIIString("Error-Message");
}
