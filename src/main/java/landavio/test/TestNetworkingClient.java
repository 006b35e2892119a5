package landavio.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

/**
 * This client class demos the ability to test various networking scenarios
**/

public class TestNetworkingClient implements TNConstants
{
    /**
     * Connect to the server and say hello
    **/
    public TestNetworkingClient(String host, int port, String id)
        throws IOException
    {
        try
        {
            m_socket = new Socket(host, port);
        }
        catch (ConnectException ce)
        {
            throw new IOException("Connect exception to server: " +
                                  host + ":" + port);
        }
        try
        {
            m_in = m_socket.getInputStream();
            m_out = m_socket.getOutputStream();

            TNCommand cmd = new TNCommand(HI);
            cmd.setMessage(id);
            TNCommand.write(cmd, m_out);
            m_out.flush();
            if (ACK != TNCommand.read(m_in).getCommand())
                throw new IOException("Can't establish connection");
        }
        catch (IOException e)
        {
            m_socket.close();
            throw e;
        }
    }


    /**
     * Send X bytes to the server.
    **/
    public void sendBytes(long numBytes)
        throws IOException
    {
        sendBytes(numBytes, ANY_SIZE, NO_TIME);
    }

    /**
     * Send X bytes to the server in specific chunk sizes with
     * a specified pause between each send
    **/
    public void sendBytes(long numBytes, int sendBufSize, long pauseBetweenServerReads)
        throws IOException
    {

        // create the command, send it to the server, and wait for ACK
        TNCommand cmd = new TNCommand(CL_SEND);
        cmd.setNumBytes(numBytes);
        cmd.setBufSize(sendBufSize);
        cmd.setTime(pauseBetweenServerReads);
        sendMsg(cmd);

        // send the bytes
        byte[] bytes = new byte[1024];
        long totalSent = 0;
        while (totalSent < numBytes)
        {
            long thisBatch = numBytes - totalSent > bytes.length
                           ? bytes.length
                           : numBytes - totalSent;
            m_out.write(bytes, 0, (int)thisBatch);

            totalSent += thisBatch;
        }
        m_out.flush();
    }

    /**
     * Gets X bytes from the server
    **/
    public void receiveBytes(long numBytes)
        throws IOException
    {
        receiveBytes(numBytes, ANY_SIZE, NO_TIME);
    }

    /**
     * Gets X bytes from the server in specific chunk sizes with a
     * specified pause time between each send
    **/
    public void receiveBytes(long numBytes, int sendBufSize, long pauseBetweenServerSends)
        throws IOException
    {

        TNCommand cmd = new TNCommand(CL_RECEIVE);
        cmd.setNumBytes(numBytes);
        cmd.setBufSize(sendBufSize);
        cmd.setTime(pauseBetweenServerSends);
        sendMsg(cmd);

        byte[] bytes = new byte[1024];
        long total = 0;
        int ret = 0;
        while (total < numBytes)
        {
            ret = m_in.read(bytes);
            if (ret == -1) break;
            total += ret;
        }
    }

    /**
     * Ask the server to hang without closing the socket
    **/
    public void hang()
        throws IOException
    {
        sendMsg(new TNCommand(HANG));
        m_in.read();
    }

    /**
     * Have the server close the session after the given time
    **/
    public void die(long timeTillDeath)
        throws IOException
    {
        TNCommand cmd = new TNCommand(DIE);
        cmd.setTime(timeTillDeath);
        sendMsg(cmd);
        m_in.read();
    }

    /**
     * Have the server log a message
    **/
    public void log(String msg)
        throws IOException
    {
        TNCommand cmd = new TNCommand(LOG);
        cmd.setMessage(msg);
        sendMsg(cmd);
    }

    /**
     * All done.  We're a good net citizen so say bye
    **/
    public void close()
        throws IOException
    {
        try
        {
            sendMsg(TNCommand.TERMINATION_CMD);
        }
        finally
        {
            m_socket.close();
        }
    }



    private void sendMsg(TNCommand cmd)
        throws IOException
    {
        TNCommand.write(cmd, m_out);
        m_out.flush();
        if (ACK != TNCommand.read(m_in).getCommand())
            throw new IOException("Didn't get ACK.  What do you want from test software?");
    }


    Socket m_socket = null;
    InputStream m_in = null;
    OutputStream m_out = null;
}
