package landavio.chat;

/**
 * Contains messages which only tell the user of events - do not really
 * appear as text.
 *
 */
public class AnnounceMessage extends MessageBase
{
    public static final int JOINED      = 1;
    public static final int LEFT        = 2;
    public static final int OFFLINE     = 3;
    public static final int DISCONNECTED= 4;

    /**
     * One of the constants above, or 0 when ChatHandler.receivedExit meets an exit code it does
     * not map.
     */
    public int m_type;

    public AnnounceMessage(WatchListEntry user, long time, int type)
    {
        super(user, time);
        m_type = type;
    }

    public int getType()
    {
        return m_type;
    }
}
