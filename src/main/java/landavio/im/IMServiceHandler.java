/*
 * Application callbacks for a newly created MessageContainer and for an incoming sticky note.
 */
package landavio.im;

public interface IMServiceHandler
{
    void newContainer (MessageContainer mc);


    void newStickyNote (Note n);
}
