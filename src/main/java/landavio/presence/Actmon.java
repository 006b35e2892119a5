/*
 * Declares three native methods from the "actmon" library that hook keyboard and mouse input and
 * report activity. The main method turns the hook on, checks for activity six times at ten-second
 * intervals, prints what it saw, and then turns the hook off.
 */
package landavio.presence;

public class Actmon {
    static {
	// The library must load before any native method runs, and loadLibrary throws
	// UnsatisfiedLinkError if it cannot be found.
	System.loadLibrary("actmon");
    }

    public native boolean setActMonHook(boolean enable);
    public native boolean actMonHasKeyboardBeenPressed();
    public native boolean actMonHasMouseMoved();
    
    public static void main(String[] argv) {
	Actmon t = new Actmon();
	boolean activity = false;

	t.setActMonHook(true);
	for (int i=0; i<6; i++) {
	    try {
		Thread.sleep(10000);
	    }
	    catch (Exception ex) { }

	    System.out.println("\ntry "+i);
	    if (t.actMonHasKeyboardBeenPressed()) {
		activity = true;
		System.out.println("  keyboard has been pressed");
	    }
	    if (t.actMonHasMouseMoved()) {
		activity = true;
		System.out.println("  mouse has moved");
	    }
	    if (!activity) {
		System.out.println("  no activity");
	    }
	    // Reset the flag so each round reports only its own activity.
	    activity = false;
	}
	t.setActMonHook(false);
    }
}
