/*
 * Checked exception for code generation failures; each constructor hands its message and cause
 * unchanged to Exception.
 */
package landavio.sigobj;

/**
 * A generic exception for code generation purposes
 * 
 */
public class CodeGenException extends java.lang.Exception
{
	public CodeGenException()
	{
		super();
	}

	public CodeGenException(String message)
	{
		super(message);
	}

	/**
	 * With only a cause, the message becomes the cause's toString, or null when the cause is null.
	 */
	public CodeGenException(Throwable cause)
	{
		super(cause);
	}

	public CodeGenException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
