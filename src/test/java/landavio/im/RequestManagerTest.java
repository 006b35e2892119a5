/*
 * Checks RequestManager two ways. Four threads each create 5000 requests and 5000 one-way packets,
 * after which the 20000 requests must carry distinct SEQ headers and each be found by its own.
 * Then a request sent from a logged-in client to its bound server, which gets no reply, must time
 * out and be dropped from lookup; that test's fixture is stopped in finally.
 */
package landavio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import landavio.im.common.Protocol;
import landavio.talk.StandInFixture;
import landavio.util.ASCIIString;

import org.junit.Test;

/**
 * The chat window sends from the event thread while TurnSenders send from their own threads; every
 * packet must still get a sequence of its own and every request must stay findable for its reply.
 */
public class RequestManagerTest
{
    @Test
    public void requestsMadeOnSeveralThreadsKeepTheirOwnSequences() throws Exception
    {
        final RequestManager rm = new RequestManager(null);
        final ASCIIString server = new ASCIIString("landavio.im");
        // Synchronized because all four threads add to it at once.
        final List requests = Collections.synchronizedList(new ArrayList());
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                public void run()
                {
                    for (int j = 0; j < 5000; j++) {
                        requests.add(rm.newRequest(server, Protocol.TURN_METHOD));
                        // One-way packets are not kept, but they draw from the same numbering as
                        // the requests and so raise the chance of a clash.
                        rm.newOneWay(server, Protocol.EVENT_METHOD);
                    }
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++)
            threads[i].join();

        HashSet seqs = new HashSet();
        for (int i = 0; i < requests.size(); i++) {
            Request r = (Request)requests.get(i);
            ASCIIString seq = r.getHeader(Protocol.SEQ_H);
            seqs.add(seq);
            assertSame(r, rm.findRequest(seq));
        }
        // 4 threads times 5000 requests gives 20000; any smaller count means two requests got the
        // same sequence.
        assertEquals(20000, seqs.size());
    }

    @Test
    public void aRequestLeftUnansweredIsDroppedWhenItTimesOut() throws Exception
    {
        StandInFixture f = StandInFixture.start();
        try {
            SigIMClient im = f.loginPeer("bob@example.com", "builder").m_im;
            RequestManager rm = im.getRequestManager();
            // the IM stand-in answers no EVENT outside a call, so the wait runs out
            Request req = rm.newRequest(im.getBoundServer(), Protocol.EVENT_METHOD);
            ASCIIString seq = req.getHeader(Protocol.SEQ_H);
            try {
                // The wait is 500 ms, and TimedOutException is the expected result.
                req.sendSynch(500);
                fail("answered");
            }
            catch (TimedOutException e) {
            }
            // After the timeout, the sequence no longer maps to the request, so a late reply would
            // find nothing.
            assertNull(rm.findRequest(seq));
        }
        finally {
            f.stop();
        }
    }
}
