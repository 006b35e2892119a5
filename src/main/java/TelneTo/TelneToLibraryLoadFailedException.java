package TelneTo;

/**
 * This is an exception thrown when TelneTo fails
 * to load its native library.
 */
public class TelneToLibraryLoadFailedException 
extends Exception{

	/**
	 * The TelneToManager constructor throws this when System.loadLibrary fails for "telneto".
	 */
	public TelneToLibraryLoadFailedException(){
		super("The TelneTo Library has failed to load");
	}
}
