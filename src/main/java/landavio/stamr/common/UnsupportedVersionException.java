/*
 * IOException reporting an unsupported protocol version; toString prefixes the message with a
 * fixed explanatory phrase.
 */
package landavio.stamr.common;

import java.io.IOException;

public class UnsupportedVersionException extends IOException
{
	public UnsupportedVersionException(String reason)
	{
		super(reason);
	}

	public String toString()
	{
		return new StringBuffer().append("Protocol version not supported: ").append(getMessage()).toString();
	}
}
