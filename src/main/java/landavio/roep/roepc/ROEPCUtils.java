/*
 * Helpers for the stub and skeleton compiler: they find SigRemote subinterfaces in a class's
 * declared interfaces to choose the superclass of generated stubs and skeletons, encode a method
 * signature into a string whose hashCode identifies the method, and compare two serialized class
 * descriptions by class name and method count. Static fields cache loaded classes after their
 * first lookup. Class lookups go through classForName.
 */
package landavio.roep.roepc;

import landavio.jlang.JavaDOM;
import landavio.jlang.MutableClass;
import landavio.jlang.MutableMethod;
import landavio.roep.ROEPNaming;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerialization;

/**
 * <p>Title: ROEPCUtils</p>
 * <p>Description: Utility methods for ROEPC</p>
 */

public final class ROEPCUtils
implements ROEPNaming, JavaTokens
{
	
  /**
   * XML data member keys read by externClassesEqual; a missing ClassName defaults to "1" and a
   * missing NumMethods to 0 on both sides.
   */
  private static final String CLASS_NAME_DM = "ClassName";
  private static final String NUM_METHODS = "NumMethods";
  
  ////////////////////////////////////////////////////////////////////
  // MAGIC Class Loading                                            //
  ////////////////////////////////////////////////////////////////////

  private static MutableClass s_sigRemoteMC;
  private static MutableClass s_sigRExceptionMC;
  private static MutableClass s_sigRErrorMC;
  private static MutableClass s_sigRRuntimeExceptionMC;
  private static MutableClass s_xmlSerWriterMC;
  private static MutableClass s_xmlElementMC;
  private static MutableClass s_xmlSerExceptionMC;
  /**
   * Resolves the SigRemote MutableClass on first call and returns the cached value afterwards;
   * synchronized so concurrent first calls assign the field once.
   */
  private static synchronized MutableClass getSigRemoteMC()
  {
    if(s_sigRemoteMC == null)
      s_sigRemoteMC =
      JavaDOM.getMutableClass(sigRemoteClass == null ?
                              (sigRemoteClass = classForName("landavio.roep.SigRemote")) :
                              sigRemoteClass);
    return s_sigRemoteMC;
  }

  static boolean isSigRemote(MutableClass mc)
  {
    return false;
  }

  /**
   * Filled in lazily by the getters below and reused on later calls.
   */
  static Class sigRemoteClass;
  static Class sigRSkelClass;
  static Class sigRStubClass;
  /**
   * When a declared interface chain reaches a proper subtype of SigRemote, the skeleton extends
   * that interface's generated "_skel" class; otherwise it extends SigRSkel. Example: if Foo
   * extends Bar and Bar extends SigRemote, Foo's skeleton superclass is Bar's name plus "_skel".
   */
  static String getSkelSuperclass(MutableClass c)
  {
    MutableClass mc = getNextSigRemote(c);
    return mc == null ?
      (sigRSkelClass == null ? (sigRSkelClass = classForName("landavio.roep.SigRSkel")) : sigRSkelClass).getName() :
      (mc.getName() + "_skel");
  }

  /**
   * Same choice as getSkelSuperclass, using "_stub" and SigRStub.
   */
  static String getStubSuperclass(MutableClass c)
  {
    MutableClass mc = getNextSigRemote(c);
    return mc == null ?
      (sigRStubClass == null ? (sigRStubClass = classForName("landavio.roep.SigRStub")) : sigRStubClass).getName() :
      (mc.getName() + "_stub");
  }

  /**
   * Depth-first over declared interfaces in declaration order, testing each interface before
   * recursing into its own interfaces; returns null when no proper SigRemote subtype is found.
   */
  static MutableClass getNextSigRemote(MutableClass c)
  {
    MutableClass[] interfaces = c.getDeclaredInterfaces();
    for(int i=0;i<interfaces.length;i++)
    {
      /**
       * SigRemote itself is never returned, so
       * the stub/skel chain bottoms out at the
       * base SigRStub/SigRSkel
       */
      if(!getSigRemoteMC().equals(interfaces[i]) && interfaces[i].isA(getSigRemoteMC()))
        return interfaces[i];
      MutableClass ret = getNextSigRemote(interfaces[i]);
      if(ret != null)
        return ret;
    }
    return null;
  }

  ////////////////////////////////////////////////////////////////////
  // Method Hashing                                                 //
  ////////////////////////////////////////////////////////////////////


  static final int hashRMethod(MutableMethod mm)
  {
    // Equal signatures give equal hashes, but distinct signatures can still collide because a
    // String hashCode is only 32 bits.
    return encodeMethodSig(mm).hashCode();
  }

  ////////////////////////////////////////////////////////////////////
  // Extern(al) Class Validation                                    //
  ////////////////////////////////////////////////////////////////////

  static final boolean externClassesEqual(
    XMLElement mc1,
    XMLElement mc2)
  {
    /**
     * Requires :
     * className (UNIQUE)
     * numMethods
     */
    // 1. make sure the class is equal
    if(!XMLSerialization.readString(mc1, CLASS_NAME_DM, "1").
       equals(XMLSerialization.readString(mc2, CLASS_NAME_DM, "1")))
      return false;

    // 2. make sure the number of methods are equal
    if(XMLSerialization.readInt(mc1, NUM_METHODS, 0) !=
       XMLSerialization.readInt(mc2, NUM_METHODS, 0))
      return false;

    // 3. return true
    return true;
  }

  ////////////////////////////////////////////////////////////////////
  // Class Utilities                                                //
  ////////////////////////////////////////////////////////////////////

  static final String encodeMethodSig(MutableMethod mm)
  {
    // Produces "do" + return type + "_2" + name, then "_X_" + each parameter type. Example: a.B
    // get(a.C) gives "do1a_B_2get_X_1a_C".
    StringBuffer ret = new StringBuffer();
    ret.append("do");
    ret.append(safeEncodeMutableClassName(mm.getReturnType()));
    ret.append('_');
    ret.append("2");
    ret.append(mm.getName());
    MutableClass[] params = mm.getParameterTypes();
    if(params != null && params.length > 0)
    {
      for(int i=0;i<params.length;i++)
      {
        ret.append("_X_");
        ret.append(safeEncodeMutableClassName(params[i]));
      }
    }
    return ret.toString();
  }


  static final String safeEncodeMutableClassName(MutableClass mc)
  {
    // A null type is encoded as the void type's name, with no "0"/"1" prefix.
    if(mc == null)
    {
      return MutableClass.VOID.getName();
    }
    // Prefix "0" marks arrays and appends the depth, "1" marks non-arrays; dots become
    // underscores. Example: a two-dimensional array of a.B gives "0a_B_2".
    if(mc.isArray())
    {
      return "0" + MutableClass.getArraylessClass(mc).getName().replace('.','_') +
          "_" + MutableClass.arrayDepth(mc);
    }
    else
      return "1" + MutableClass.getArraylessClass(mc).getName().replace('.', '_');
  }


  ////////////////////////////////////////////////////////////////////
  // Wrap CFNDE as NCDFE                                            //
  ////////////////////////////////////////////////////////////////////

  static Class classForName(String className)
  {
    // Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
    // lazy field assignments above can call it inside expressions.
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
