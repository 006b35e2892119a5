/*
 * Static checks that throw AssertionException when a condition fails, or for isnot when it holds;
 * the message defaults to an empty string.
 */
package landavio;

public class Assert {
    private static final String QQ = "";
    public static final void is(boolean test) {
        is(test, QQ);
    }
    public static final void is(boolean test, String msg) {
        if (!test) throw new AssertionException(msg);
    }
    public static final void isnot(boolean test) {
        is(!test, QQ);
    }
    public static final void isnot(boolean test, String msg) {
        is(!test, msg);
    }

}
