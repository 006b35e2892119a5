package landavio.stamr.client;

/**
 * Generic exception class for use when a major part of the
 * initialization process fails.
 */
public class NotStartedException extends Exception
{
    public NotStartedException(String reason) { super(reason); }
    /**
     * This form keeps the underlying exception as the cause.
     */
    public NotStartedException(String reason, Exception e) { super(reason, e); }
}
