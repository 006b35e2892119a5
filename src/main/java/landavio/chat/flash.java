package landavio.chat;

/**
 * Used to force a window to flash in the taskbar
 */
public class flash {
    public static native void flashWindow(Object window);
    public static native void stopflashWindow(Object window);
    /**
     * The native methods resolve only once this library is loaded, so create an instance before
     * calling flashWindow or stopflashWindow.
     */
    public flash() throws UnsatisfiedLinkError {
        try
        {
            System.loadLibrary("flash");
        }
        catch (UnsatisfiedLinkError err)
        {
            throw(err);
        }
    }

}
