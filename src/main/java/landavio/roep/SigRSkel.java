/*
 * Server-side dispatch for remote calls. Each skeleton is an element in a configuration tree,
 * holds a weak reference to the object it serves, and turns an XML request into an XML response
 * string. callProc parses the request, then invokeImpl checks that the target is still reachable
 * and runs skelInvoke, which subclasses extend per method hash. Failures are packed into the
 * response instead of thrown. The static helpers map between served objects and RemoteRef values:
 * getSkel finds or creates the skeleton under the "_skel_" child of the object's anchor element,
 * and backConvertStubToImpl walks a reference's path back to the served object.
 */
package landavio.roep;

import java.lang.ref.WeakReference;

import landavio.Element;
import landavio.Log;
import landavio.ProcElement;
import landavio.LandavioServices;
import landavio.sigobj.SigSerializationException;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

public abstract class SigRSkel extends ProcElement implements ROEPNaming {
   
   /**
    * Weak, so the skeleton does not keep its target alive; once the target is collected or
    * cleared, getImpl yields null and calls are answered with RObjectNullException.
    */
   private WeakReference m_impl;
   private Log m_log;
   
   public SigRSkel(String name, String comment) {
      this(null, name, comment, null, null);
   }
   
   public SigRSkel(String comment) {
      this(null, "_skel_", comment, null, null);
   }
   
   /**
    * With a null log here, setImpl later picks a log named after the target's class.
    */
   public SigRSkel(Element parent, String name, String comment, SigRemote impl, Log log) {
      super(parent, name, comment);
      if (impl!=null) setImpl(impl);
      m_log = log;
   }
   
   /**
    * Detaches from the tree first, then clears the target; setImpl(null) leaves the current log as
    * it is.
    */
   public void unbind() {
      Element parent = getParent();
      if (parent!=null) parent.removeChild(this);
      setImpl(null);
   }
   
   public void setLog(Log log) {
      m_log = log;
   }
   
   public void setImpl(SigRemote target) {
      m_impl = new WeakReference(target);
      if (m_log == null && target != null) { // set log based on class name of target
         m_log = LandavioServices.getLandavioServices().getLog(target.getClass().getName());
      }
   }
   
   public SigRemote getImpl() {
      return m_impl == null ? null : (SigRemote)m_impl.get();
   }
   
   public final String callProc(XMLElement object) {
      SigRRequest req = null;
      try {
         // The request's element name comes from the first child of the given element; a missing
         // child or any parse failure is answered with BadRRequestException rather than thrown.
         req = (SigRRequest)XMLSerialization.readObject(
           object, object.getChild(0).getElementName(), 
           SigRRequest.getReader(), null
         );
      } catch (Exception ex) {
         return SigRResponse.toXMLString(
           new SigRResponse(new BadRRequestException(ex.toString()))
         );
      }
      if (req==null) {
         return SigRResponse.toXMLString(
           new SigRResponse(new BadRRequestException("Null request"))
         );
      }
      return SigRResponse.toXMLString(invokeImpl(req));
   }
   
   /*
    * Runs skelInvoke, turning any exception or error it throws into a response.
    */
   private SigRResponse invokeImpl(SigRRequest req) {
      Object impl = getImpl();
      if (impl == null) {
         return new SigRResponse(new RObjectNullException(printPath()));
      }
      // Error and RuntimeException are caught as well, so unchecked failures inside the target
      // also reach the caller as a response.
      try {
         return skelInvoke(req);
      } catch (SigRException sre) {
         return new SigRResponse(sre);
      } catch (Error e) {
         return new SigRResponse(e);
      } catch (RuntimeException re) {
         return new SigRResponse(re);
      }
   }
      
   /**
    * Handles method hash 1 by returning a RemoteRef to this skeleton;
    * any other method hash is reported as not found.
    */
   protected SigRResponse skelInvoke(SigRRequest req) 
     throws Error, RuntimeException, SigRException {
       if (req.getMethodHash() == 1) {
          SigRResponse resp = new SigRResponse();
          // The reference carries this skeleton's stub class name and tree path, which a client
          // needs to build a matching stub.
          XMLSerialization.writeObject(resp.getReturn(),
            "MethodReturn", new RemoteRef(getStubClassName(), pathAsStringArray()) );
          return resp;
      }
      return new SigRResponse(new RMethodNotFoundException(req.getMethodHash(), req.getAtomicMethodName()));
   }
   
   public String getStubClassName() {
      // Drops the last five characters, the length of "_skel", and appends "_stub": "a.Bar_skel"
      // gives "a.Bar_stub".
      String ret = getClass().getName();
      return ret.substring(0, ret.length()-"_skel".length()) + "_stub";
   }
   
   /**
    * From <I>targetToRemote</I> SigRemote object passed as a return,
    * ascend to the object root, and return a RemoteRef, sufficient
    * to recreate a stub in the client environment.
    */
   public static RemoteRef getRemoteRef(SigRemote targetToRemote) throws RSkelCreationException, RNoSkelDefinedException, RNoSigRemoteSubInterfaceDefinedException {
      if (targetToRemote == null) return null;
      // May create and attach a skeleton as a side effect of getSkel.
      SigRSkel skel = getSkel(targetToRemote);
      return new RemoteRef(skel.getStubClassName(), skel.pathAsStringArray());
   }
   
   public static RemoteRef[] getRemoteRefArray(SigRemote[] targetsToRemote) throws RSkelCreationException, RNoSkelDefinedException, RNoSigRemoteSubInterfaceDefinedException {
      RemoteRef[] ret = new RemoteRef[targetsToRemote.length];
      for (int i=0; i<ret.length; i++) {
         ret[i] = getRemoteRef(targetsToRemote[i]);
      }
      return ret;
   }
   
   public static SigRemote backConvertStubToImpl(RemoteRef ref) throws RObjectNotFoundException, RObjectNullException {
      if (ref==null) return null;
      // The first path entry names a configuration root and the rest is walked child by child; a
      // reference built by getRemoteRef holds the skeleton's own path, so the element reached is
      // the skeleton.
      SigRSkel skel = (SigRSkel)getElementFromPath(
         LandavioServices.getLandavioServices().getConfigurationManager().getRoot(ref.getAnchorPath()[0]), 
         ref.getAnchorPath(), 
         1 // skip anchor point because it's already been fetched
      );
      if (skel == null) throw new RObjectNotFoundException("TODO:1 put path here");
      SigRemote ret = skel.getImpl();
      if (ret == null) throw new RObjectNullException(skel.printPath());
      return ret;
   }
   
   public static SigRemote[] backConvertStubArrayToImpl(RemoteRef[] refArray) throws RObjectNotFoundException, RObjectNullException {
      SigRemote[] ret = new SigRemote[refArray.length];
      for (int i=0; i<ret.length; i++) {
         ret[i] = backConvertStubToImpl(refArray[i]);
      }
      return ret;
   }
   
   /**
    * Same lookup as getSkel but never creates a skeleton; whatever the anchor's "_skel_" child is
    * gets returned.
    */
   public static SigRSkel getSkelWithoutImplicitCreation(SigRemote remote) 
     throws RSkelCreationException, RNoSkelDefinedException, RNoSigRemoteSubInterfaceDefinedException {
      String[] pathWithoutSkel = remote.getPathToRoot();
      if (pathWithoutSkel == null) {
         throw new RSkelCreationException("No path found, and transient Object creation not yet implementd");
      }
      Element skelAnchor = getElementFromPath(LandavioServices.getLandavioServices().getConfigurationManager().getRoot(pathWithoutSkel[0]), pathWithoutSkel, 1);
      return (SigRSkel)skelAnchor.getChild("_skel_");
   }
   
   public static SigRSkel getSkel(SigRemote remote) throws RSkelCreationException, RNoSkelDefinedException, RNoSigRemoteSubInterfaceDefinedException {
      String[] pathWithoutSkel = remote.getPathToRoot();
      if (pathWithoutSkel == null) {
         throw new RSkelCreationException("No path found, and transient Object creation not yet implementd");
      }
      Element skelAnchor = getElementFromPath(LandavioServices.getLandavioServices().getConfigurationManager().getRoot(pathWithoutSkel[0]), pathWithoutSkel, 1);
      if (skelAnchor == null) {
         throw new RSkelCreationException("No anchor found for path");
      }
      // Lazy creation: the class name comes from the narrowest SigRemote subinterface of the
      // target, the instance is built through its no-argument constructor, attached under the
      // anchor and bound to the target. Any failure becomes RSkelCreationException carrying the
      // class name.
      Element skel = skelAnchor.getChild("_skel_");
      if (skel == null) {
         String skelClassName = getNarrowSkelClassName(remote);
         try {
            SigRSkel ret = (SigRSkel)Class.forName(skelClassName).newInstance();
            skelAnchor.addChild(ret);
            ret.setImpl(remote);
            return ret;
         } catch (Exception ex) {
            throw new RSkelCreationException(skelClassName);
         }
      }
      return (SigRSkel)skel;
   }
   
   public static String getNarrowSkelClassName(SigRemote remote) throws RNoSigRemoteSubInterfaceDefinedException {
      // For a class Foo implementing Bar, where Bar extends SigRemote, the result is Bar's full
      // name plus "_skel"; finding no such interface, or bare SigRemote, raises the exception
      // naming the implementation class.
      Class ret = getNarrowSigRemote(remote.getClass());
      if (ret == null) {
         throw new RNoSigRemoteSubInterfaceDefinedException(remote.getClass().getName());
      }
      if (ret.getName().equals(SigRemote.class.getName())) {
         throw new RNoSigRemoteSubInterfaceDefinedException(remote.getClass().getName());
      }
      return ret.getName() + "_skel";
   }
   
   /**
    * Does nothing; calling it inside a try block lets that block catch XMLSerializationException
    * and SigSerializationException, since Java rejects catching a checked exception the block
    * cannot throw.
    */
   protected final void couldThrowSerEx() throws XMLSerializationException, SigSerializationException {}
   
   /**
    * Depth-first search over each declared interface, then its superinterfaces, then the
    * superclass chain; the first interface assignable to SigRemote other than SigRemote itself
    * wins, and null means none was found.
    */
   private static Class getNarrowSigRemote(Class type) {
      Class[] declaredInterfaces = type.getInterfaces();
      for (int i=0; i<declaredInterfaces.length; i++) {
         if (SigRemote.class.isAssignableFrom(declaredInterfaces[i])) {
           if (SigRemote.class.equals(declaredInterfaces[i])) {
            } else {
               return declaredInterfaces[i]; // bail out, return since no other can have been defined
            }
         }
         // recurse
         Class ret = getNarrowSigRemote(declaredInterfaces[i]);
         if (ret != null) return ret;
      }
      Class superClass = type.getSuperclass();
      if (superClass != null) return getNarrowSigRemote(superClass);
      return null;
   }
   
   /**
    * With path {"r","a","b"} and pos 1 this returns parent's child "a", then its child "b"; a
    * missing child ends the walk with null, and pos equal to the path length returns parent
    * itself.
    */
   private static Element getElementFromPath(Element parent, String[] path, int pos) {
      if (pos == path.length) return parent;
      Element ret = parent.getChild(path[pos++]);
      if (ret == null) return null;
      return getElementFromPath(ret, path, pos);
   }
  
}
