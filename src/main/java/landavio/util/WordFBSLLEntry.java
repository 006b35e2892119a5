/*
 * A list entry that holds a word and a found status, which starts as unknown. Equality and hashing
 * use only the word, so changing the status never affects lookups.
 */
package landavio.util;

final class WordFBSLLEntry extends FBSLLEntry
{
	final String word;

	private int m_foundStatus;

	static final int FOUND_STATUS = 1;
	static final int UNKNOWN_STATUS = 2;
	static final int NOT_FOUND_STATUS = 3;

	WordFBSLLEntry( String word ) 
	{
		this.word = word;
		m_foundStatus = 
			UNKNOWN_STATUS;
	}

	public void setFoundStatus( int status ) {
		m_foundStatus = status;
	}

	public int getFoundStatus() {
		return m_foundStatus;
	}

	public final boolean equals(Object other)
	{
			return 
					((WordFBSLLEntry)other).word.equals( word );
	}

	public final int hashCode()
	{
			return word.hashCode();
	}

}
