/*
 * Shared names and the built-in method hash for remoting; interface fields are implicitly public
 * static final.
 */
package landavio.roep;

public interface ROEPNaming
  {
  final String BIND_NAME = "_skel_";
  final String STUB_CLASS_SUFFIX = "_stub";
  final String SKEL_CLASS_SUFFIX = "_skel";
  
  final String METHOD_RETURN_DM = "MethodReturn";
  
  final int GET_STUB_M_HASH = 1;
  final String GET_STUB_M_NAME = "(built-in) getRemoteStub";
  }
