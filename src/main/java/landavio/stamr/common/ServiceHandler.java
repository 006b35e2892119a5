package landavio.stamr.common;

import java.util.HashMap;

import landavio.util.ASCIIString;

/**
 * used by services with their daemons to translate incoming
 * packets to method invocations.
 */
public abstract class ServiceHandler {
    
    /**
     * receives the packets for one registered method.
     */
    public interface Handler {
        void dispatch(SMRPPacket pkt);
    }

    public ServiceHandler()
    { }

    public abstract ASCIIString getName();
    public abstract void handleResponse(SMRPPacket RespPkt);
    
    protected void addMethod(ASCIIString methodName, Handler handler)
    {
        if (m_methodHash.put(methodName.toUpperCase(), handler) != null) {
            throw new IllegalArgumentException("duplicate method name");
        }
    }

    public Handler getMethodHandler(ASCIIString methodName)
    {
        return (Handler)m_methodHash.get(methodName.toUpperCase());
    }

    public abstract void handleUnknownMethod(SMRPPacket reqPkt);
    public abstract void handleTransportError(SMRPError error);

    private HashMap m_methodHash = new HashMap();

}
