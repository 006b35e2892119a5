/*
 * Client-side proxy base. After _join supplies a client connection and a tree path, _remoteInvoke
 * wraps a request in nested XML elements that mirror that path, sends it as a "CALL" message and
 * decodes the reply. Exceptions the server reports are rethrown on the client by their kind. The
 * remaining helpers convert between stubs and RemoteRef values, so stubs can be returned from the
 * server and passed back to it.
 */
package landavio.roep;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.SocketException;

import landavio.AuthenticationFailedException;
import landavio.BadSessionException;
import landavio.servicesimpl.UIClient;
import landavio.sigobj.SigSerializationException;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

public abstract class SigRStub implements ROEPNaming {
   
   protected UIClient m_client;
   protected String[] m_fullPath;

   public final void _join(UIClient client, String[] fullPath) {
      m_client = client;
      m_fullPath = fullPath;
   }
   
   public String[] getPathToRoot() {
      return m_fullPath;
   }
   
   protected SigRResponse _remoteInvoke(SigRRequest req) 
     throws SigRError, SigRRuntimeException, ServerInvocationException, IOException, AuthenticationFailedException, SigSerializationException,
     XMLSerializationException, ClientInvocationException, SigRException {
      // Both checks mean _join must have run before any call.
      if (m_client== null) throw new StubResourcesNotSetException("UIClient not set");
      if (m_fullPath == null) throw new StubResourcesNotSetException("Full path not set");
      // For a path {"r","a","b"} this builds r containing a containing b, and the request is
      // written as "Req" inside b.
      XMLElement root = new XMLElement(null, m_fullPath[0]);
      XMLElement tail = buildOut(root, m_fullPath, 1); // 1 to skip root tag
      XMLSerialization.writeObject(tail, "Req", req);
      String resp = m_client.exchangeMessage("CALL", root.toXMLString());
      // A BadSessionException triggers one reconnect and one resend of the same message, and a
      // failure on that retry is not retried again; authentication failures are rethrown unchanged
      // on both attempts.
      try {
         m_client.parseResult(resp);
      } catch (AuthenticationFailedException afe) {
         throw afe;
      } catch (BadSessionException bse) {
         // retry once
         if (!m_client.reconnect()) {
            throw new ClientInvocationException(bse);
         }
         System.out.println("Client reconnected!");
         resp = m_client.exchangeMessage("CALL", root.toXMLString());
         try {
            m_client.parseResult(resp);
         }  catch (AuthenticationFailedException afe) {
            throw afe;
         } catch (Exception ex) {
            throw new ClientInvocationException(ex);
         }
      } catch (SocketException ex) { // has to come before the generic catch
         throw new ClientNetworkException(ex);
      } catch (Exception ex) { // some other exception
         throw new ClientInvocationException(ex);
      }
      XMLElement retEl = null;
      SigRResponse ret =  null;
      try {
         // The reply's "element_value" child holds the serialized response, whose element name is
         // read from its first child.
         retEl = XMLMessage.parse(resp).getDocumentRoot().getChild("element_value");
         ret = (SigRResponse)XMLSerialization.readObject(retEl, retEl.getChild(0).getElementName(), SigRResponse.getReader(), null);
      } catch (Exception ex) {
         throw new ClientInvocationException(ex.toString());
      }
      if (ret == null) {
         throw new ClientInvocationException("Null response");
      }
      // If none of the three kinds is flagged, the response is returned as is.
      if (ret.hadException()) {
         // rethrow what the server reported
         if (ret.wasRuntimeException()) {
            throw ret.getSigRRuntimeException();
         } else if (ret.wasNormalException()) {
            throw ret.getSigRException();
         } else if (ret.wasError()) {
            throw ret.getSigRError();
         }
      }
      return ret;
   }
   
   /**
    * Given a RemoteRef <I>ref</I> from the server, restubify it!
    */
   protected SigRStub _rehydrateStub(RemoteRef ref) throws StubClassNotFound {
      if (ref == null) return null;
      try {
         // Requires the named stub class to have an accessible no-argument constructor; the new
         // stub shares this stub's client, and any failure reports StubClassNotFound with the
         // class name.
         SigRStub ret = (SigRStub)Class.forName(ref.getStubClassName()).newInstance();
         ret._join(m_client, ref.getAnchorPath());
         return ret;
      } catch (Exception ex) {
         throw new StubClassNotFound(ref.getStubClassName());
      }
   }
   
   protected Object[] _rehydrateStubArray(RemoteRef[] refArray, Class classOfArray) throws StubClassNotFound {
      Object[] ret = null;
      try {
         // The component type is classOfArray, so callers can cast the result to that typed array;
         // null references give null entries.
         ret = (Object[])Array.newInstance(classOfArray, refArray.length);
      } catch (Exception ex) {ex.printStackTrace();
         throw new StubClassNotFound();
      }
      for (int i=0; i<ret.length; i++) {
         ret[i] = _rehydrateStub(refArray[i]);
      }
      return ret;
   }
   
   /**
    * Given a stub on the client environment, send sufficient information back to the
    * server to allow reconstitution of the <I>stub</I>.
    */
   protected static final RemoteRef _flattenStubForPassback(SigRStub stub) {
      if (stub == null) return null;
      // Carries the stub's own class name and its path, the path being what backConvertStubToImpl
      // walks on the server side.
      return new RemoteRef(stub.getClass().getName(), stub.getPathToRoot());
   }
   
   protected static final RemoteRef[] _flattenStubArrayForPassback(SigRStub[] stubArray) {
      RemoteRef[] ret = new RemoteRef[stubArray.length];
      for (int i=0; i<ret.length; i++) {
         ret[i] = _flattenStubForPassback(stubArray[i]);
      }
      return ret;
   }
   
   /**
    * Appends one child per remaining path entry and returns the deepest element.
    */
   private XMLElement buildOut(XMLElement root, String[] path, int loc) {
      if (loc >= path.length) return root;
      XMLElement ret = new XMLElement(null, path[loc++]);
      root.addChild(ret);
      return buildOut(ret, path, loc);
   }
   
}
