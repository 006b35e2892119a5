package landavio.chat;

/**
 * Contains time and text for a plain text chat message.
 *
 */
public class TextMessage extends MessageBase
{
    String m_text;

    public TextMessage(WatchListEntry user, long time, String text)
    {
        super(user, time);
        m_text = text;
    }

    public String getText()
    {
        return m_text;
    }
}
