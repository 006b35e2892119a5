/*
 * Checked exception whose message is the text of the exception that stopped the key cache from
 * opening.
 */
package landavio.keyserver.client;

public class UnableToOpenCache extends Exception
{
	UnableToOpenCache(Exception e)
	{
		super(e.toString());
	}

	public String toString()
	{
		return "Unable to open key cache: " + super.toString();
	}
}
