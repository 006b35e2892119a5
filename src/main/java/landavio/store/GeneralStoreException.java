package landavio.store;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <p>
 * This class is the general exception for all store classes, optionally
 * wrapping an embedded exception
 * </p>
 */
public class GeneralStoreException extends Exception
{
	/** The base exception that this is embedding if there is one */
	transient Throwable m_embeddedException = null;

	/**
	 * Throws a GeneralStoreException with a reason
	 *
	 * @param reason why we're throwing the exception
	 */
	GeneralStoreException(String reason)
	{ super(reason); }
	
	/**
	 * Throws a GeneralStoreException with no reason
	 */
	GeneralStoreException()
	{ ; }
	
	/**
	 * <p>
	 * Installs an embedded exception which this exception is wrapping.
	 * </p>
	 *
	 * @param e exception we're embedding inside this one
	 */
	public void setEmbeddedException(Throwable e)
	{ m_embeddedException = e; }
	
	/**
	 * <p>
	 * Retrieves the embedded exception or null if there is none
	 * </p>
	 *
	 * @return embedded exception or null if there is none
	 */
	public Throwable getEmbeddedException()
	{ return m_embeddedException; }
	
	/**
	 * <p>
	 * Prints the stack trace of this and if there is an embedded exception,
	 * it leads with the word [Embedded Exception] and then prints out the stack
	 * of the embedded exception.
	 * </p>
	 */
	public void printStackTrace()
	{
		// The embedded trace follows this exception's own trace, under an [Embedded Exception]
		// marker.
		super.printStackTrace();
		// The field is transient, so a deserialized exception has no embedded exception and this
		// part is skipped.
		if (m_embeddedException != null) 
		{
			System.err.println("[Embedded Exception]");
			m_embeddedException.printStackTrace();
		}
	}
	
	/**
	 * <p>
	 * Prints the stack trace of this to the specified print stream.
	 * </p>
	 *
	 * @param s stream we're printing to
	 */
	public void printStackTrace(PrintStream s)
	{
		super.printStackTrace(s);
		if (m_embeddedException != null)
		{
			s.println("[Embedded Exception]");
			m_embeddedException.printStackTrace(s);
		}
	}
	
	/**
	 * <p>
	 * Prints the stack trace of this to the specified print writer.
	 * </p>
	 *
	 * @param s print writer we're printing to
	 */
	public void printStackTrace(PrintWriter s)
	{
		super.printStackTrace(s);
		if (m_embeddedException != null)
		{
			s.println("[Embedded Exception]");
			m_embeddedException.printStackTrace(s);
		}
	}
}
