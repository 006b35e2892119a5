/*
 * Checked exception for serialization failures; its four constructors pass message and cause
 * through.
 */
package landavio.sigobj;

public class SigSerializationException extends Exception
{
	public SigSerializationException()
	{
		super();
	}

	public SigSerializationException(String msg)
	{
		super(msg);
	}

	public SigSerializationException(Throwable t)
	{
		super(t);
	}

	public SigSerializationException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
