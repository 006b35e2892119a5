package landavio;

import java.io.IOException;

/**
 * Represents the basic semantics of our SigXML protocols.  All
 * of our protocols receive a message and each protocol provides
 * the context for handling the message.  There is always one reply
 * from every message conversation with our protocols.
 *
 */
public interface XmlProtocol
{
    /**
     * Every request produces exactly one reply string. An IOException is thrown if no reply can be
     * produced.
     */
    public String process(String request) throws IOException;
}
