package landavio.chat;

/**
 * Contains time and text for an HTML chat message. The text is the HTML source.
 *
 */
public class HTMLMessage extends MessageBase
{
    String m_text;

    public HTMLMessage(WatchListEntry user, long time, String text)
    {
        super(user, time);
        m_text = text;
    }

    public String getText()
    {
        return m_text;
    }
}
