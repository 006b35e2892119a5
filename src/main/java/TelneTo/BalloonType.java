package TelneTo;

/**
 * A class providing constants for TelneTo Balloon type.
 */
public abstract class BalloonType {
	
	/**
	 * An integer representing Error type.
	 */
	public static final int ERROR = 0;
	
	/**
	 * An integer representing Info type.
	 */
	public static final int INFO = 1;
	
	/**
	 * An integer representing No icon type.
	 */
	public static final int NO_ICON = 2;
	
	/**
	 * An integer representing Warning type.
	 */
	public static final int WARNING = 3;
	
}
