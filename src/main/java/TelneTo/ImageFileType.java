package TelneTo;

/**
 * Encapsulates various image types supported by the API.
 */
public abstract class ImageFileType {
	
	/**
	 * Use this for Java supported types.
	 */
	public static final int JAVA_SUPPORTED = 0;
	
	/**
	 * Use this for Icon files.
	 */
	public static final int ICO = 1;
}
