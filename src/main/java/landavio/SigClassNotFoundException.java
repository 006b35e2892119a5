/*
 * Exception for a missing class that answers SigError queries from a wrapped ClassNotFoundErr.
 */
package landavio;

public class SigClassNotFoundException extends SigErrorWrapperException {
    public SigClassNotFoundException(String className) {
        // Severity defaults to PANIC.
        this(className, PANIC);
    }
    public SigClassNotFoundException(String className, int severity) {
        super.setWrapped(new ClassNotFoundErr(className, severity));
    }
}
