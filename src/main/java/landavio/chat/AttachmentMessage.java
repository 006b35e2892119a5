/*
 * A chat message that carries an attachment's file name and content type, plus a simple lock flag.
 */
package landavio.chat;

/**
 * Contains time, file name and content type for an attachment chat message.
 *
 */
public class AttachmentMessage extends MessageBase
{
    String m_filename;
    String m_contentType;
    boolean m_lock;

    public AttachmentMessage(WatchListEntry user, long time, String filename, String type)
    {
        super(user, time);
        m_filename = filename;
        m_contentType = type;
    }

    public String getFilename()
    {
        return m_filename;
    }

    public void setFilename(String filename)
    {
        m_filename = filename;
    }
    
    public String getContentType()
    {
        return m_contentType;
    }

    public void setContentType(String type)
    {
        m_contentType = type;
    }

    public synchronized boolean lock()
    {
        // Test-and-set under this object's monitor: of several threads calling lock, only the one
        // that finds the flag clear gets true, until unlock is called.
        if (!m_lock) {
            m_lock = true;
            return true;
        }
        return false;
    }

    public synchronized void unlock()
    {
        m_lock = false;
    }
}
