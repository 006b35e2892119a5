/*
 * Stand-in for the outside class javax.swing.ZPopupMenu, a popup rendering work-around that the
 * tray code (TelneTo.TelneToIcon) switches on before and off after it shows a popup from a hidden
 * window. No registry serves the original; Swing shows such popups correctly without it, so
 * the switch does nothing. It is patched into module java.desktop by the build.
 */
package javax.swing;

public class ZPopupMenu
{
    public static void enableFix()
    {
    }

    public static void disableFix()
    {
    }
}
