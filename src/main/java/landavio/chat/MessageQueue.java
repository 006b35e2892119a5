/*
 * Keeps chat messages in arrival order and notifies listeners. Because it is a Vector, it is
 * itself the store that a pane iterates when replaying.
 */
package landavio.chat;

import java.util.Vector;

public class MessageQueue extends Vector
{
    private Vector m_listeners = new Vector();
    private static final int ADDED = 0;
    private static final int ACKNOWLEDGED = 1;
    
    public MessageQueue() { super(); }

    public void addListener( MessageQueueListener l )
    {
        m_listeners.add(l);
    }

    public void removeListener( MessageQueueListener l )
    {
        m_listeners.remove( l );
    }

    public void addMessage(MessageBase message)
    {
        add( message );
        fireEvent( message, ADDED );
    }

    public void acknowledgeMessage(MessageBase msg)
    {
        // Only notifies listeners; the stored messages are not changed.
        fireEvent( msg, ACKNOWLEDGED );
    }

    private void fireEvent(MessageBase msg, int reason)
    {
        // Dispatches over a snapshot of the listeners, so a callback may add or remove listeners
        // without disturbing this loop.
        MessageQueueListener[] listeners = new MessageQueueListener[ m_listeners.size() ];
        m_listeners.toArray(listeners);
        for (int i=0; i<listeners.length; ++i) {
            MessageQueueListener l = listeners[i];
            switch (reason) {
            case ADDED: l.messageAdded( msg ); break;
            case ACKNOWLEDGED: l.messageAcknowledged( msg ); break;
            }
        }
    }
}
