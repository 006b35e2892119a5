/*
 * Error that carries a remotely thrown error's class name, message and stack text as XML, so it
 * can be thrown again locally; GetStubStub throws one taken from a response. Its message and
 * printed traces combine the local trace with the remote stack text.
 */
package landavio.roep;

import java.io.PrintStream;
import java.io.PrintWriter;

import landavio.util.StackUtils;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

public class SigRError extends Error implements XMLSerializableWriter
  {
  private static final String CLASS_NAME_DM = "ClassName";
  private static final String STACK_DM = "Stack";
  private static final String REMOTE_MSG_DM = "Message";

  private String m_remoteErrorClassName;
  private String m_remoteStack;
  private String m_remoteMessage;

  public SigRError( Error t)
    {
    // Captures the original's class name, message and stack text via StackUtils; the original
    // error itself is not kept as a cause.
    this( t.getClass().getName(), t.getMessage(), StackUtils.stackToString( t ) );
    }

  public SigRError( String className, String msg, String stack )
    {
    m_remoteErrorClassName = className;
    m_remoteStack = stack;
    m_remoteMessage = msg;
    }

  /**
   * Sets the class name of the error that was thrown
   * on the remote side.
   */
  public void setRemoteErrorClassName( String remoteExceptionClassName )
    {
    m_remoteErrorClassName = remoteExceptionClassName;
    }

  public String getRemoteErrorClassName()
    {return m_remoteErrorClassName;}

  public void setRemoteStack( String remoteStack )
    {
    m_remoteStack = remoteStack;
    }

  public String getRemoteStack()
    {return m_remoteStack;}

  public void setRemoteMessage( String remoteMessage )
    {
    m_remoteMessage = remoteMessage;
    }

  public String getRemoteMessage()
    {return m_remoteMessage;}

  public String getMessage()
    {
    // Built from the remote fields, since nothing is passed to super. For example, class name
    // java.lang.OutOfMemoryError and message x give "Remoted Error of class:
    // java.lang.OutOfMemoryError, remote message: x".
    return "Remoted Error of class: " + m_remoteErrorClassName + ", remote message: " + m_remoteMessage;
    }

  public void printStackTrace()
    {
    super.printStackTrace();
    // The remote stack is printed after a marker line only when one was recorded, so an error with
    // a null stack prints like a plain Error.
    if( m_remoteStack != null )
      {
      System.err.println( "(chained remote)" );
      System.err.println( m_remoteStack);
      }
    }
  
  public void printStackTrace( PrintStream s )
    {
    super.printStackTrace( s );
    // Same marker line and remote stack as the no-argument form, sent to the given stream.
    if( m_remoteStack != null )
      {
      s.println( "(chained remote)" );
      s.println( m_remoteStack);
      }
    }
  
  public void printStackTrace( PrintWriter s )
    {
    super.printStackTrace( s );
    // Same marker line and remote stack as the no-argument form, sent to the given writer.
    if( m_remoteStack != null )
      {
      s.println( "(chained remote)" );
      s.println( m_remoteStack);
      }
    }

  /**
   * Reached through SigRErrorReader. Each field is still null when its own read runs, so null is
   * what is passed as the last argument.
   */
  SigRError( XMLElement container)
    throws XMLSerializationException
    {
    m_remoteErrorClassName = XMLSerialization.readString( container, CLASS_NAME_DM, m_remoteErrorClassName );
    m_remoteStack = XMLSerialization.readString( container, STACK_DM, m_remoteStack );
    m_remoteMessage = XMLSerialization.readString( container, REMOTE_MSG_DM, m_remoteMessage );
    }

  /**
   * Writes the three fields under the same element names the XML constructor reads, so a written
   * error reads back with the same values.
   */
  public void toXML( XMLElement container )
    {
    XMLSerialization.writeString( container, CLASS_NAME_DM, m_remoteErrorClassName );
    XMLSerialization.writeString( container, STACK_DM, m_remoteStack );
    XMLSerialization.writeString( container, REMOTE_MSG_DM, m_remoteMessage );
    }

  /**
   * One shared reader instance, which getReader hands to XMLSerialization calls that rebuild a
   * SigRError.
   */
  private static final SigRErrorReader s_reader = new SigRErrorReader();
  public static final XMLSerializableReader getReader()
    {return s_reader;}
  }
