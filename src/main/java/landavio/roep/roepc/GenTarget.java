/*
 * Groups the stub, skeleton and interface source and class files with their MutableClass, so they
 * travel as one value; the fields stay package-visible and mutable.
 */
package landavio.roep.roepc;

import java.io.File;

import landavio.jlang.MutableClass;

/**
 *  Bundle of values representing client/server gen file info.
 */
class GenTarget {
  GenTarget(File stubSource, File skelSource, MutableClass mc,
            File interfaceClass, File interfaceSource, 
            File stubClass, File skelClass) {
    this.stubSourceFile= stubSource;
    this.skelSourceFile= skelSource;
    this.mc= mc;
    this.interfaceClassFile= interfaceClass;
    this.interfaceSourceFile= interfaceSource;
    this.stubClassFile= stubClass;
    this.skelClassFile= skelClass;
  }
    
  /**
   * Needs mc to be non-null, and prints only its name.
   */
  public String toString() {
    return mc.getName();
  }
  
  File stubSourceFile,
       skelSourceFile;
  MutableClass mc;
  File interfaceClassFile;
  File interfaceSourceFile;
  File stubClassFile,
       skelClassFile;
}
