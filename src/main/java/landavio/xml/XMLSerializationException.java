/*
 * Checked exception thrown by the XML reading path; constructors pass message and cause to
 * Exception.
 */
package landavio.xml;

public class XMLSerializationException extends Exception
{
  public XMLSerializationException(){ super(); }
  public XMLSerializationException(String x){ super(x); }
  public XMLSerializationException(Throwable t){ super(t); }
  public XMLSerializationException(String x, Throwable t){ super(x,t); }
}
