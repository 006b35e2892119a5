package landavio.io;

import java.io.OutputStream;

/**
 * absorbs all the bytes without processing them at all.
 */
public class NullOutputStream extends OutputStream
{
   /**
    * The bulk writes inherited from OutputStream call this once per byte, so every byte is
    * dropped.
    */
   public void write(int b) { }
}
