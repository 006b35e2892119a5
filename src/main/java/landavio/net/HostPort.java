package landavio.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import landavio.sigobj.SigSerObjectBase;

/**
 *  Host/Port datastructure used throughout the various protocols to uniformly pass and use
 *  host/port info.
 */
public class HostPort extends HostPortBase
{
    /**
     * Wildcard address string (meant to bind to all local addresses for a system)
     */
    public static final String WILDCARD_ADDRESS_STRING = "*";

    /**
     * Default host for HostPort if not set.
     */
    public static final String DEF_HOST = "127.0.0.1";
    /**
     * Default port for HostPort if not set.
     */    
    public static final int DEF_PORT = 4242;
    
    public HostPort()
    {
        this(DEF_HOST, DEF_PORT);
    }
    
    /**
     * Construct a new HostPort using the passed in Host with default port
     * @param host
     */
    public HostPort(String host)
    {
        this(host, DEF_PORT);
    }
    
    /**
     * Construct a new HostPort using the passed in port with default host
     * @param port
     */
    public HostPort(int port)
    {
        this(DEF_HOST, port);
    }

        
    /**
     * Construct a new HostPort using the passed in Host and port
     * @param host
     * @param port
     */
    public HostPort(String host, int port)
    {
        super(host, port);
    }

    /**
     * Construct a new HostPort copying the passed in HostPort values
     * @param copyFrom
     */
    public HostPort(HostPort copyFrom)
    {
        super(copyFrom);
    }

    /**
     * Create a new blank HostPort object
     * @return HostPort object
     */
    public SigSerObjectBase createNewInstance()
    {
        return new HostPort();
    }

    /**
     * Check if this HostPort object 
     *  represents a server bind type of
     *  address which is local to the system.
     * @return
     */
    public boolean isWildcardAddress()
    {
        return (getHost() == null ? true : getHost().trim().equals(WILDCARD_ADDRESS_STRING));
    }

    /**
     * Returns an InetSocketAddress representation for this HostPort. This method correctly handles
     * wildcarding the listen address for the server.
     *
     * @return InetSocketAddress
     */
    public InetSocketAddress toSocketAddress()
    {
        return (isWildcardAddress() ? new InetSocketAddress(getPort()) : new InetSocketAddress(
                getHost(), getPort()));
    }

    /**
     * Return a string representation of this HostPort
     * @return String
     */
    public String toString()
    {
        return getHost() + ":" + getPort();
    }

    /**
     *  Upconverts an InetSocketAddress to our HostPort implementation.
     *  Our implementation adds logic for supporting no binding which is represented by the wildcard address.
     * @param addr InetSocketAddress
     * @return HostPort
     */
    public static HostPort fromInetSocketAddress(InetSocketAddress addr)
    {
        InetAddress inetAddr = addr.getAddress();
        if (inetAddr.isAnyLocalAddress())
            return makeWildcard(addr.getPort());

        return new HostPort(inetAddr.getHostAddress(), addr.getPort());
    }

    /**
     * Converts a string into a HostPort object.  If the string does not have a port included
     * the default port will be used.
     * @param hpString String
     * @throws HostPortFormatException
     * @return HostPort
     */
    public static HostPort fromString(String hpString)
            throws HostPortFormatException
    {
        return fromString(hpString, DEF_PORT);
    }

    /**
     * Converts a String into a HostPort object using the provided default port.<br>
     * Example input strings:
     * <ul>
     * <li>127.0.0.1:4242</li>
     * <li>*:4242</li>
     * <li>theserver.example:6565</li>
     * </ul>
     *
     * @param hpString String
     * @param defPort int
     * @throws HostPortFormatException
     * @return HostPort
     */
    public static HostPort fromString(String hpString, int defPort)
            throws HostPortFormatException
    {
        int lastColon = hpString.lastIndexOf(":");

        if (lastColon == -1)           
           return new HostPort(hpString,defPort);

           if (lastColon + 1 == hpString.length())
           {
               throw new HostPortFormatException(hpString);
           }
           
           if (lastColon == 0)
           {
                throw new HostPortFormatException(hpString);              
           }
           
          try
           {
              return new HostPort(hpString.substring(0, lastColon), Integer.parseInt(hpString
                       .substring(lastColon + 1, hpString.length())));
           }
           catch (Exception e)
           {
               throw new HostPortFormatException(hpString);
           }
    }
    
    /**
     * Convert a string array of server strings into a HostPort array.
     * @param hpStrings String[]
     * @param defPort int
     * @throws HostPortFormatException
     * @return HostPort[]
     */
    public static HostPort[] fromStringArray(String[] hpStrings, int defPort) throws HostPortFormatException
    {
        HostPort[] ret = new HostPort[hpStrings.length];

        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = fromString(hpStrings[i], defPort);
        }

        return ret;
    }

    /**
     * Convert array of HostPort items into String array with only host name values.
     * @param hps HostPort[]
     * @return String[]
     */
    public static String[] toStringArrayNoPorts(HostPort[] hps)
    {
        String[] ret = new String[hps.length];

        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = hps[i].getHost();
        }

        return ret;
    }

    /**
     * Creates a wildcarded HostPort item based on the provided port value.
     * @param port int
     * @return HostPort
     */
    public static HostPort makeWildcard(int port)
    {
        return new HostPort(WILDCARD_ADDRESS_STRING, port);
    }


}
