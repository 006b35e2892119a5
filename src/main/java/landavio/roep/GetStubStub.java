/*
 * Client stub for the built-in getRemoteStub call. getStub sends a request with hash 1 and that
 * name to the path this stub was joined to. A remote runtime exception, error or normal exception
 * in the response is rethrown, checked in that order. Otherwise the MethodReturn element is read
 * as a RemoteRef and turned into a stub. ROEPHelper joins this stub to a path ending in BIND_NAME
 * before calling getStub.
 */
package landavio.roep;

import java.io.IOException;

import landavio.AuthenticationFailedException;
import landavio.sigobj.SigSerializationException;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

class GetStubStub extends SigRStub
  {
  public SigRStub getStub()
    throws SigRError, SigRRuntimeException, ServerInvocationException,
           IOException, AuthenticationFailedException, 
	   XMLSerializationException, SigSerializationException, 
	   ClientInvocationException, SigRException
    {

    SigRRequest request;
    SigRResponse response;

    request = new SigRRequest();
    request.setMethodHash( 1 );
    request.setAtomicMethodName( "(built-in) getRemoteStub" );
    request.setFullPath( getPathToRoot() );
    request.getArguments();

    response = _remoteInvoke( request);

    if( response.wasRuntimeException() )
      throw response.getSigRRuntimeException();
    if( response.wasError() )
      throw response.getSigRError();
    if( response.wasNormalException() )
      throw response.getSigRException();
 
    return _rehydrateStub( (RemoteRef)XMLSerialization.readObject(response.getReturn() , "MethodReturn",
                   RemoteRef.getReader(),null));
    }
  }
