/*
 * A Channel that always reports itself closed and whose close does nothing.
 */
package landavio.io;

import java.io.IOException;
import java.nio.channels.Channel;

class NullChannel implements Channel
{
   public boolean isOpen() { return false; }
   public void close() throws IOException { }
}
