/*
 * Accepts a directory entry only when it names an existing directory.
 */
package landavio.io;

import java.io.File;
import java.io.FilenameFilter;

class DirOnlyFilter
implements FilenameFilter
{
   public boolean accept(File dir, String name)
   {
      return new File(dir, name).isDirectory();
   }
}
