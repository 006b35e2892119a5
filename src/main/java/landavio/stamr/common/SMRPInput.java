/*
 * Source of incoming SMRP packets, implemented by SMRPInputStream.
 */
package landavio.stamr.common;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface SMRPInput
{
	/**
	 * Read the next packet.
   	 */
	SMRPPacket read() throws IOException, GeneralSecurityException, BadPacket;
}
