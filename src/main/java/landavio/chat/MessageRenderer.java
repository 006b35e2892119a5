/*
 * Contract for an object that draws one chat message.
 */
package landavio.chat;

public interface MessageRenderer {
    void render(final MessageBase msg);
}
