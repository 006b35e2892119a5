package landavio;

/**
 * Debug flag.  Debug-only code is guarded with a condition of the form
 * <tt>if (Debug.on && Debug.willBeTrue()) { ... }</tt>.
 */
public class Debug {

        /** Debug flag, tested in code by using Debug.on. */
        public final static boolean on = true;

        /** Debug function.  Always returns true, but in a way the compiler
         * cannot evaluate. <p>
         *
         * <pre> 
         * if (Debug.on && Debug.willBeTrue()) {
         *     ... debug code here
         * }
         * </pre>
         *
         * @return true
         */
    public final static boolean willBeTrue() { return System.currentTimeMillis() > -1; }
}
