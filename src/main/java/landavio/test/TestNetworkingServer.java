/*
 * Runs a TCP server that accepts connections and hands each socket to a worker pool, where a
 * Session drives a scripted test exchange with one client. The constructor installs itself as the
 * pool's factory so that createService yields Sessions, starts the pool, and then stays in the
 * accept loop until accepting fails. Each session expects HI first, then acknowledges and carries
 * out transfer and log commands until DIE, HANG or BYE ends it. Sockets parked by HANG are kept in
 * a shared vector and left open.
 */
package landavio.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import landavio.Log;
import landavio.ServiceProvider;
import landavio.ServiceProviderFactory;
import landavio.LandavioServices;
import landavio.UnexpectedJavaException;
import landavio.servicesimpl.DefServicePool;
import landavio.util.CommandLineUtils;

/**
 * This class describes a server for testing various networking scenarios
**/

public class TestNetworkingServer extends DefServicePool
    implements ServiceProviderFactory, TNConstants
{
    /**
     * Allocate a thread pool with <code>numThreads</code> worker threads.
    **/
    public TestNetworkingServer(int port, int numThreads)
    {
        super("TNServer", numThreads, null);
        m_hungSockets = new Vector();
        // This object is installed as the factory before start(), so createService below is what
        // supplies Session providers.
        replaceFactory(this);
        start();

        m_port = port;
        // The log must be set before startRunning, because sessions serving accepted sockets write
        // to it.
        m_log = LandavioServices.getLandavioServices().getLog(getClass().getName());
        // Blocks this constructor in the accept loop; it returns only after that loop fails.
        startRunning();
    }

    public ServiceProvider createService()
    {
        return new Session();
    }

    public void destroyService(ServiceProvider service)
    {
        
    }

    /**
     * Actually do the work
    **/
    private void startRunning()
    {
        System.out.println("Started");
        try
        {
            m_log.debug("About to listen on Socket");
            ServerSocket ss = new ServerSocket(m_port);
            while (true)
            {
                // Each accepted socket is pushed to the pool at once, so the loop can go back to
                // accept while a worker runs the session.
                push(ss.accept());
                m_log.debug("Accepted connection");
            }
        }
        catch (Exception ex)
        {
            // A failure to bind or accept ends the loop, is reported as a panic, and lets the
            // constructor return.
            m_log.panic(new UnexpectedJavaException(ex));
        }
    }

    /**
     * Serves client connections handed to the pool
    **/
    class Session implements ServiceProvider
    {
        public void serviceObject(Object obj)
        {
            byte[] bytes = null;
            int bufSz = 0;
            long pauseTime = 0L;
            long total = 0;
            long msgSize = 0;
            int read = 0;
            int thisBatch = 0;

            try
            {
                Socket s = (Socket)obj;
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();

                // link the client
                TNCommand cmd = TNCommand.read(in);
                // The first frame must be HI, and its message is the client id that prefixes later
                // log lines.
                if (cmd.getCommand() != HI)
                    throw new IOException("Call sequence out of order");
                TNCommand.write(TNCommand.ACK_CMD, out);
                String id = cmd.getMessage();
                String idStr = "[" + id + "] ";
                m_log.debug("New session w/ ID" + id);
                out.flush();

                // do the bidding
                while ((true))
                {
                    cmd = TNCommand.read(in);
                    switch (cmd.getCommand())
                    {
                    case CL_SEND:
                        TNCommand.write(TNCommand.ACK_CMD, out);
                        // A size of zero or below, such as ANY_SIZE (-1), falls back to 1024-byte
                        // chunks.
                        bufSz = cmd.getBufSize() > 0 ? cmd.getBufSize() : 1024;
                        bytes = new byte[bufSz];
                        total = 0;
                        m_log.debug(idStr + "About to read " + cmd.getNumBytes() +
                                    " in " + cmd.getBufSize() + " byte chunks w/ " +
                                    cmd.getTime() + " milli pause between reads");
                        while (total < cmd.getNumBytes())
                        {
                            // Each request is the smaller of the chunk size and the bytes
                            // remaining, so the int cast cannot overflow. With 2500 bytes and
                            // 1024-byte chunks the requests are 1024, 1024 and 452, and a short
                            // read leaves more for the next pass.
                            thisBatch = (int)((cmd.getNumBytes() - total) > bufSz
                                        ? bufSz : (cmd.getNumBytes() - total));
                            read = in.read(bytes, 0, thisBatch);
                            // An early end of stream leaves the loop with fewer bytes than
                            // requested and raises no error.
                            if (read == -1) break;
                            total += read;
                            if (cmd.getTime() > 0)
                                Thread.currentThread().sleep(cmd.getTime());
                        }
                        m_log.debug(idStr + "Done read");
                        break;

                    case CL_RECEIVE:
                        TNCommand.write(TNCommand.ACK_CMD, out);
                        bufSz = cmd.getBufSize() > 0 ? cmd.getBufSize() : 1024;
                        bytes = new byte[bufSz];
                        total = 0;
                        m_log.debug(idStr + "About to send " + cmd.getNumBytes() +
                                    " in " + cmd.getBufSize() + " byte chunks w/ " +
                                    cmd.getTime() + " milli pause between sends");
                        while (total < cmd.getNumBytes())
                        {
                            thisBatch = (int)((cmd.getNumBytes() - total) > bufSz
                                        ? bufSz : (cmd.getNumBytes() - total));
                            // Sends the zero-filled contents of the new buffer. write sends the
                            // whole slice, so total advances by thisBatch rather than by a read
                            // count.
                            out.write(bytes, 0, thisBatch);
                            total += thisBatch;
                            if (cmd.getTime() > 0)
                                Thread.currentThread().sleep(cmd.getTime());
                        }
                        m_log.debug(idStr + "Done write");
                        break;

                    case HANG:
                        m_log.debug(idStr + "About to hang.  Socket will not be shut");
                        // No ACK is written and the socket is not closed, so a client waiting for
                        // its reply stays blocked.
                        m_hungSockets.add(s);
                        return;

                    case DIE:
                        long ttd = cmd.getTime();
                        // The ACK goes out before the pause, so the client gets its reply at once
                        // and the socket closes only after ttd milliseconds.
                        TNCommand.write(TNCommand.ACK_CMD, out);
                        // time to die
                        if (ttd > 0)
                            Thread.currentThread().sleep(ttd);
                        m_log.debug(idStr + "Dying after " + ttd + " millis");
                        s.close();
                        return;

                    case LOG:
                        m_log.info(idStr + cmd.getMessage());
                        TNCommand.write(TNCommand.ACK_CMD, out);
                        break;

                    case BYE:
                        TNCommand.write(TNCommand.ACK_CMD, out);
                        m_log.debug(idStr + "Client said bye");
                        s.close();
                        return;

                    // These codes are valid only as the opening HI or as replies, so receiving
                    // them here aborts the session through the catch below.
                    case HI:
                    case ACK:
                    case NACK:
                        // throw exception
                        throw new IOException("Call sequence out of order");
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure, including a bad sequence or an interrupted sleep, is logged as a
                // panic and the socket is closed. The instanceof check covers an object that is
                // not a Socket, and errors from close are ignored.
                m_log.panic(new UnexpectedJavaException(ex));
                if (obj instanceof Socket)
                {
                    try { ((Socket)obj).close(); } catch (IOException ioe) { }
                }
            }
        }
    }


    public static void main(String[] args)
    {
        if (CommandLineUtils.hasOpt("h", args))
        {
            usage();
            System.exit(0);
        }
        // The port defaults to 7003 and the thread count to 5, and non-numeric values make
        // parseInt throw before the server starts. The constructor then runs the server on this
        // thread.
        new TestNetworkingServer(Integer.parseInt(CommandLineUtils.getOpt("p", args, "7003")),
                                 Integer.parseInt(CommandLineUtils.getOpt("t", args, "5")));
    }


    private static void usage()
    {
        System.out.println("usage: (appName) -t numthreads -p port -h help");
    }

    protected Log m_log = null;

    private int m_port = 0;
    /**
     * Holds the sockets from HANG commands so they stay referenced while open; Vector's
     * synchronized methods allow session threads to add to it at the same time.
     */
    protected Vector m_hungSockets = null;
}
