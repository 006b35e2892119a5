package landavio.util;

//Put this in a WordWrapper so that 
//we can give it to a TreeSet

class WordWrapper implements Comparable
{
	final String word;

	WordWrapper( String word ) 
	{
		this.word = word;
	}

	/**
	 * Orders by hash code, then by the word itself, so in a TreeSet only equal words count as one.
	 */
	public int compareTo( Object obj )
	{
		String o = ((WordWrapper)obj).word;

		int otherHash = o.hashCode();

		return word.hashCode() > otherHash ? 1 :
			( word.hashCode() < otherHash ? -1 : word.compareTo( o ) );
	}

	public boolean equals( Object obj )
	{
			return ((WordWrapper)obj).word.equals( word );
	}

}
