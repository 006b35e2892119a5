package landavio.chat;

/**
 * Contains time and text for an HTML chat message. The text is the HTML source.
 * ChatTextPane finds renderers by exact class, so this class needs its own entry there.
 *
 */
public class HTMLMessage extends TextMessage
{
    public HTMLMessage(WatchListEntry user, long time, String text)
    {
        super(user, time, text);
    }
}
