/*
 * Contract for an object holding a swappable MessageRenderer and rendering messages.
 */
package landavio.chat;

public interface Renderable {
    MessageRenderer getRenderer();
    void setRenderer(MessageRenderer renderer);
    void render(final MessageBase msg);
}
