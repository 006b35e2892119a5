/*
 * Common base for chat messages, holding the sender, a timestamp calendar, completion and chat
 * flags, a Turn and a free user object, all reached through plain accessors.
 */
package landavio.chat;

import java.util.GregorianCalendar;

import landavio.im.Turn;

public abstract class MessageBase
{
    protected myGregorianCalendar m_time;
    protected WatchListEntry m_user;
    protected Object m_userObject;
    protected boolean m_complete;
    protected boolean m_isChat;
    protected Turn m_turn;

    public MessageBase(WatchListEntry user, long time)
    {
        m_user = user;
        m_time = new myGregorianCalendar();
        // A time of 0 keeps the calendar at the moment of construction.
        if (time != 0)
            m_time.setTime(time);
    }

    public WatchListEntry getUser() { return m_user; }
    /**
     * Returns the live calendar, so a caller's changes alter the message's time.
     */
    public GregorianCalendar getTime() { return m_time; }
    public boolean isComplete() { return m_complete; }
    /**
     * Marks the message complete and also replaces its timestamp.
     */
    public void setComplete(long time)
    {
        m_complete = true;
        m_time.setTime(time);
    }
    public void setComplete() { m_complete = true; }
    public Object getUserObject() { return m_userObject; }
    public void setUserObject(Object o) { m_userObject = o; }
    public void setIsChat() { m_isChat = true; }
    public boolean isChat() { return m_isChat; }
    public void setTurn(Turn t) { m_turn = t; }
    public Turn getTurn() { return m_turn; }

    class myGregorianCalendar extends GregorianCalendar
    {
        public void setTime(long millis)
        {
            setTimeInMillis(millis);
        }
    }
}
