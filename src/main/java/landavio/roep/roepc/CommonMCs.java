/*
 * Builds, on first use, one shared holder of fourteen MutableClass values, each obtained by
 * passing a loaded Class to JavaDOM.getMutableClass. getInstance loads each named class through
 * classForName and caches the Class in a matching static field. It then hands the fourteen results
 * by position to the private constructor, which copies them into public final fields. Callers read
 * those fields after getInstance returns, and once created the holder is never rebuilt.
 */
package landavio.roep.roepc;

import landavio.jlang.JavaDOM;
import landavio.jlang.MutableClass;

public class CommonMCs {
  /**
   * Set once by the constructor and never reassigned; every field down to SIG_SER_EXCEPTION
   * follows the same pattern.
   */
  public final MutableClass SIG_REMOTE;
  public final MutableClass XML_ELEMENT;
  public final MutableClass XML_SERIALIZABLE_WRITER;
  public final MutableClass XML_SERIALIZATION_EXCEPTION;
  public final MutableClass SIG_R_EXCEPTION;
  public final MutableClass SIG_R_RUNTIME_EXCEPTION;
  public final MutableClass SIG_R_ERROR;
  public final MutableClass SIG_R_STUB;
  public final MutableClass SIG_R_SKEL;
  public final MutableClass STRING;
  public final MutableClass PROPERTIES;
  public final MutableClass XML_SERIALIZABLE2;
  public final MutableClass SIG_SER_OBJECT;
  public final MutableClass SIG_SER_EXCEPTION;

  /**
   * Stays null until a getInstance call completes; if loading any class throws, the assignment
   * never happens, so the next call starts again.
   */
  private static CommonMCs s_instance = null;
  
  /**
   * Arguments are matched to fields purely by position and all share one type, so reordering this
   * list or the call in getInstance swaps values without a compile error.
   */
  private CommonMCs(MutableClass sig_remote, MutableClass xml_element,
                    MutableClass xml_serializable_writer, MutableClass xml_serialization_exception,
                    MutableClass sig_r_exception, MutableClass sig_r_runtime_exception,
                    MutableClass sig_r_error, MutableClass sig_r_stub, MutableClass sig_r_skel,
                    MutableClass java_lang_string, MutableClass java_util_properties,
                    MutableClass xmlSerializable2, MutableClass sigSerObject,
                    MutableClass sigSerException) {
    SIG_REMOTE = sig_remote;
    XML_ELEMENT = xml_element;
    XML_SERIALIZABLE_WRITER = xml_serializable_writer;
    XML_SERIALIZATION_EXCEPTION = xml_serialization_exception;
    SIG_R_EXCEPTION = sig_r_exception;
    SIG_R_RUNTIME_EXCEPTION = sig_r_runtime_exception;
    SIG_R_ERROR = sig_r_error;
    SIG_R_STUB = sig_r_stub;
    SIG_R_SKEL = sig_r_skel;
    STRING = java_lang_string;
    PROPERTIES = java_util_properties;
    XML_SERIALIZABLE2 = xmlSerializable2;
    SIG_SER_OBJECT = sigSerObject;
    SIG_SER_EXCEPTION = sigSerException;
  }
  
  /**
   * Synchronized on the class, so concurrent first calls build a single instance, and the static
   * Class fields are written under the same lock.
   */
  public static synchronized CommonMCs getInstance() {
    if (s_instance == null) {
      // Each argument reuses the cached Class when its static field is already set, and otherwise
      // loads the class by name and stores it there. Arguments evaluate left to right, so a
      // failure on, say, the fifth name leaves the first four fields filled for the next attempt.
      s_instance = new CommonMCs(JavaDOM.getMutableClass(
        sigRemoteClass== null ? (
         sigRemoteClass= classForName("landavio.roep.SigRemote")) :
                   sigRemoteClass),
                                 JavaDOM.getMutableClass(
        xmlElementClass== null ? (
         xmlElementClass= classForName("landavio.xml.XMLElement")) :
                   xmlElementClass),
                                 JavaDOM.getMutableClass(
        xmlSerializableWriterClass== null ? (
         xmlSerializableWriterClass= classForName("landavio.xml.XMLSerializableWriter")) :
                   xmlSerializableWriterClass),
                                 JavaDOM.getMutableClass(
        xmlSerializationExceptionClass== null ? (
         xmlSerializationExceptionClass= classForName("landavio.xml.XMLSerializationException")) :
                   xmlSerializationExceptionClass),
                                 JavaDOM.getMutableClass(
        sigRExceptionClass== null ? (
         sigRExceptionClass= classForName("landavio.roep.SigRException")) :
                   sigRExceptionClass),
                                 JavaDOM.getMutableClass(
        sigRRuntimeExceptionClass== null ? (
         sigRRuntimeExceptionClass= classForName("landavio.roep.SigRRuntimeException")) :
                   sigRRuntimeExceptionClass),
                                 JavaDOM.getMutableClass(
        sigRErrorClass== null ? (
         sigRErrorClass= classForName("landavio.roep.SigRError")) :
                   sigRErrorClass),
                                 JavaDOM.getMutableClass(
        sigRStubClass== null ? (
         sigRStubClass= classForName("landavio.roep.SigRStub")) :
                   sigRStubClass),
                                 JavaDOM.getMutableClass(
        sigRSkelClass== null ? (
         sigRSkelClass= classForName("landavio.roep.SigRSkel")) :
                   sigRSkelClass),
                                 JavaDOM.getMutableClass(
        stringClass== null ? (
         stringClass= classForName("java.lang.String")) :
                   stringClass),
                                 JavaDOM.getMutableClass(
        propertiesClass== null ? (
         propertiesClass= classForName("java.util.Properties")) :
                   propertiesClass),
                                 JavaDOM.getMutableClass(
        xmlSerializable2Class== null ? (
         xmlSerializable2Class= classForName("landavio.xml.XMLSerializable2")) :
                    xmlSerializable2Class),
                                 JavaDOM.getMutableClass(
        sigSerObjectClass== null ? (
         sigSerObjectClass= classForName("landavio.sigobj.SigSerObject")) :
                    sigSerObjectClass),
                                 JavaDOM.getMutableClass(
        sigSerExceptionClass== null ? (
         sigSerExceptionClass= classForName("landavio.sigobj.SigSerializationException")) :
                    sigSerExceptionClass));
    }
    // Every call after the first success returns this same object.
    return s_instance;
  }
  
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message, so
   * the expressions in getInstance need no try block; being unchecked, the error propagates out of
   * getInstance to its caller.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
  
  // These let us load the classes that we're looking for ONLY when
  // we need them.
  static Class sigRemoteClass;
  static Class xmlElementClass;
  static Class xmlSerializableWriterClass;
  static Class xmlSerializationExceptionClass;
  static Class sigRExceptionClass;
  static Class sigRRuntimeExceptionClass;
  static Class sigRErrorClass;
  static Class sigRStubClass;
  static Class sigRSkelClass;
  static Class stringClass;
  static Class propertiesClass;
  static Class xmlSerializable2Class;
  static Class sigSerObjectClass;
  static Class sigSerExceptionClass;
}
