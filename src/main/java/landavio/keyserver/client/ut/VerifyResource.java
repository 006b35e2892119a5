/*
 * A minimal KSResource that VerifyKS hands to the key server. It keeps the id, container id, key,
 * one allowed principal, the return-receipt settings and the last status it receives. The
 * attribute, timestamp, seal-hash, creator and cacheable setters discard their input, and the
 * matching getters return null or false. Its type is always "KSVFY".
 */
package landavio.keyserver.client.ut;

import java.util.Map;

import landavio.keyserver.client.KSResource;
import landavio.keyserver.client.KSStatus;

class VerifyResource implements KSResource
{
    private String m_id;
    private String m_cid;
    private byte[] m_key;
    private String[] m_allowed;
    private KSStatus m_status;
    private boolean m_returnReceipt;
    private long m_returnReceiptTimeout;

    /**
     * The allowed-principal array always has exactly one entry. Return receipts start off, with a
     * zero timeout.
     */
    VerifyResource(String allowedUser)
    {
        m_allowed = new String[1];
        m_allowed[0] = allowedUser;
        m_returnReceipt = false;
        m_returnReceiptTimeout = 0L;
    }

    @Override
    public String getType()
    {
        return "KSVFY";
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public void setId(String rid)
    {
        m_id = rid;
    }

    @Override
    public void setContainerId(String rid)
    {
        m_cid = rid;
    }

    @Override
    public String getContainerId()
    {
        return m_cid;
    }

    @Override
    public void setKey(byte[] key)
    {
        m_key = key;
    }

    @Override
    public byte[] getKey()
    {
        return m_key;
    }

    /**
     * Attributes are never stored, so every lookup yields null whatever setAttribute received.
     */
    @Override
    public String getAttribute(String name)
    {
        return null;
    }

    @Override
    public void setAttribute(String name, String value,
                             String mediaType)
    {
    }

    @Override
    public void setAttribute(String name, String value)
    {
    }

    @Override
    public Map getAttributes(String name)
    {
        return null;
    }

    /**
     * Returns the internal array itself, so a caller that changes an element changes this
     * resource's principal.
     */
    @Override
    public String[] getAllowedPrincipals()
    {
        return m_allowed;
    }

    @Override
    public String[] getDisallowedPrincipals()
    {
        return null;
    }

    @Override
    public void setTimestamp(String timestamp)
    {
    }

    @Override
    public void setSealHash(byte[] sealHash)
    {
    }

    @Override
    public byte[] getSealHash()
    {
        return null;
    }

    @Override
    public void setReturnReceipt(boolean returnReceipt)
    {
        m_returnReceipt = returnReceipt;
    }

    @Override
    public boolean getReturnReceipt()
    {
        return m_returnReceipt;
    }

    @Override
    public void setReturnReceiptTimeout(long ms)
    {
        m_returnReceiptTimeout = ms;
    }

    @Override
    public long getReturnReceiptTimeout()
    {
        return m_returnReceiptTimeout;
    }

    /**
     * Always false; setKeyCacheable has no effect on it.
     */
    @Override
    public boolean getKeyCacheable()
    {
        return false;
    }

    @Override
    public void setKeyCacheable(boolean cacheable)
    {
    }
    
    public void setCreator(String creator)
    {
       
    }
    
    public String getCreator()
    {
        return null;
    }


    /**
     * Until setId is called this yields "KSVFY:null".
     */
    @Override
    public String toString()
    {
        return "KSVFY:" + m_id;
    }

    /**
     * Each call overwrites the previous status, so only the latest one is kept.
     */
    @Override
    public void addStatus(KSStatus status)
    {
        m_status = status;
    }

    public KSStatus getStatus()
    {
        return m_status;
    }

}
