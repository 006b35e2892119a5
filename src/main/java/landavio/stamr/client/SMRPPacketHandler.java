/*
 * Callback that receives one SMRP packet and may fail with an IOException.
 */
package landavio.stamr.client;

import java.io.IOException;

import landavio.stamr.common.SMRPPacket;

public interface SMRPPacketHandler
{
	void handleMessage(SMRPPacket msg) throws IOException;
}
