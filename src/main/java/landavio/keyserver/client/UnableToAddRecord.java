/*
 * Checked exception for a failed key-cache write; toString prefixes its message.
 */
package landavio.keyserver.client;

public class UnableToAddRecord extends Exception
{
	UnableToAddRecord(String s)
	{
		super(s);
	}

	public String toString()
	{
		return "Unable to add a record: " + super.toString();
	}
}
