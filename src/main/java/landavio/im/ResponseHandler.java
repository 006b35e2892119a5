package landavio.im;

/**
 * Provides means for a client to handle an IM Server response.
 *
 * A Request can be associated with a sequence-identified response
 * handler to implement asynchronous request handling.  This is the
 * interface required to be implemented by any client who does so.
 *
 */
interface ResponseHandler
{
   /**
    * Called once with either a response or an error response.
    */
   void dispatch(Response rsp);
   /**
    * Called when the request is cancelled through cancelAsynch.
    */
   void cancelled();
}
