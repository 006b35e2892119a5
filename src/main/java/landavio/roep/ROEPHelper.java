/*
 * Static entry points for remote objects. getIOR fetches a client stub for a path, bind calls
 * SigRSkel.getSkel for an object, and unbind unbinds the object's skel if one is found.
 */
package landavio.roep;

import java.io.IOException;

import landavio.AuthenticationFailedException;
import landavio.servicesimpl.UIClient;
import landavio.sigobj.SigSerializationException;
import landavio.xml.XMLSerializationException;

public class ROEPHelper
  {
  public static SigRemote getIOR( UIClient client, String[] path)
    throws SigRError, SigRRuntimeException, ServerInvocationException,
           IOException, AuthenticationFailedException, 
	   XMLSerializationException, SigSerializationException, 
	   ClientInvocationException, SigRException
    {

    GetStubStub helperStub;

    helperStub = new GetStubStub();

    // Appends BIND_NAME to the path, so {"a","b"} becomes {"a","b","_skel_"}; the stub is joined
    // to this extended path before getStub runs.
    String[] fullPathWithStub = new String[ path.length + 1 ];

    System.arraycopy( path, 0, fullPathWithStub, 0, path.length);

    fullPathWithStub[ fullPathWithStub.length - 1] = ROEPNaming.BIND_NAME;

    helperStub._join( client, fullPathWithStub );

    return (SigRemote)helperStub.getStub();
    }

  public static void bind( SigRemote remotable )
    throws RSkelCreationException, RNoSkelDefinedException, RNoSigRemoteSubInterfaceDefinedException
    {
    // Called only for its effect; the returned skel is not kept.
    SigRSkel.getSkel( remotable );
    }

  public static void unbind( SigRemote remotable )
    {
    try
      {
      // Looks the skel up without the implicit-creation path, so an object with no skel is
      // skipped. Any exception thrown while unbinding is swallowed.
      SigRSkel skel = SigRSkel.getSkelWithoutImplicitCreation( remotable );
      if( skel != null )
	skel.unbind();
      }
    catch( Exception ignore )
      {
      // if anything goes wrong unbinding - ignore it
      }
    }
  }
