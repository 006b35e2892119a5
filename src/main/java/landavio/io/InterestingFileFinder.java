/*
 * Collects each reported SymbolicFile into a list in call order and always returns true; getFiles
 * copies the list into an array.
 */
package landavio.io;

import java.util.ArrayList;

class InterestingFileFinder
implements SymbolicFileSetVisitor
{
   ArrayList m_list = new ArrayList();

   public boolean interestingFileEncountered(SymbolicFile file, 
      SymbolicFileSet thisSet, int interestingBecause)
   {
      m_list.add(file);
      return true;
   }

   SymbolicFile[] getFiles()
   {
      return (SymbolicFile[])m_list.toArray(new SymbolicFile[m_list.size()]);
   }
}
