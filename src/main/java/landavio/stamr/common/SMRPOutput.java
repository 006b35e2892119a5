/*
 * Sink for outgoing SMRP packets, implemented by SMRPOutputStream.
 */
package landavio.stamr.common;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface SMRPOutput
{
	void send(SMRPPacket packet) throws IOException, GeneralSecurityException;
}
