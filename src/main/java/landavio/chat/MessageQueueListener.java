/*
 * Callbacks a MessageQueue invokes when a message is appended or acknowledged.
 */
package landavio.chat;

public interface MessageQueueListener {
    void messageAdded(final MessageBase message);
    void messageAcknowledged(final MessageBase message);
}
