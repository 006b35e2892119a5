/*
 * Callback interface for MessageContainer events: turns, acks and errors with a status, plus
 * participant entry, exit and activity, each carrying a pid and timestamp.
 */
package landavio.im;

public interface ContainerHandler
{
    void receivedTurn (MessageContainer mc, Turn t);


    void receivedAck (MessageContainer mc, Turn t);


    void receivedError (MessageContainer mc, Turn t, int status);


    void receivedEntry (MessageContainer mc, String pid, long timestamp);


    void receivedExit (MessageContainer mc, String pid, long timestamp, int code);


    void receivedActivity (MessageContainer mc, String pid, long timestamp, int code);
}
