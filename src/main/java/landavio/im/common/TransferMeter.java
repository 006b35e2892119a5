package landavio.im.common;

/** Interface for allowing cancellation and progress indication for file
 * transfers.
 */
public interface TransferMeter {
    
    /** Reports the progress of a transfer.
     *
     *  @param current amount of work done.
     *  @param max amount of expected work.
     */
    boolean update (int current, int max);
    

     /** Called when a transfer was cancelled.
     */
    void cancelled(Exception e);
}
