/*
 * Creates STAMRClient instances by choosing an implementation class by protocol name from a static
 * registry. installClient fills the registry by reading each class's public static
 * NETWORK_PROTOCOL field, so it must be called for a protocol before any getInstance that uses it.
 * The public getInstance overloads build a FindTalkClient from an address or a domain and pass it
 * to the private getInstance. That method asks findtalk for router descriptors, probes them in
 * order with testConnection, and initializes the new client with the first one that answers.
 */
package landavio.stamr.client;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.util.HashMap;
import java.util.logging.Logger;

import landavio.fast.NameAssertion;
import landavio.stamr.common.FindTalkClient;
import landavio.stamr.common.STAMRDescriptor;

/**
 * Utility class for working with STAMR clients.
 */
public class STAMRUtility
{
    /**
     * Creates a new instance of a STAMR client using a findtalk
     * address of the form host[:port].
     */
    public static STAMRClient getInstance(String domain,
                                    String protocol,
                                    String findtalkAddr,
                                    Logger log)
        throws InstantiationException, NoRouteToHostException {
        // Splits "host[:port]" at the first colon: "host:4000" gives host "host" and port 4000,
        // while "host" keeps the default findtalk port. Because sep must be greater than 0,
        // ":4000" is not split, and a non-numeric port makes parseInt throw NumberFormatException.
        int sep = findtalkAddr.indexOf(':');
        String host = findtalkAddr;
        int port = FindTalkClient.DEFAULT_FINDTALK_PORT;
        if (sep > 0) {
            host = findtalkAddr.substring(0, sep);
            port = Integer.parseInt(findtalkAddr.substring(sep + 1));
        }
        InetSocketAddress ftaddr = new InetSocketAddress(host, port);
        return getInstance(domain,protocol,new FindTalkClient(ftaddr, log),
                           log);
    }

    public static STAMRClient getInstance(String domain,
                                          String protocol,
                                          InetSocketAddress ftaddr,
                                          Logger log)
        throws InstantiationException, NoRouteToHostException {
        return getInstance(domain,protocol,new FindTalkClient(ftaddr, log),
                           log);
    }

    /**
     * Creates a new instance of a STAMR client using TCP.
     */
    public static STAMRClient getInstance(String domain,
                                          Logger log)
        throws InstantiationException, NoRouteToHostException{
        // The protocol is fixed to "tcp", so this works only after a class whose NETWORK_PROTOCOL
        // is "tcp" has been installed.
        return getInstance(domain,"tcp",
                           new FindTalkClient(domain,
                                              log),
                           log);
    }

    public static STAMRClient getInstance(String domain,
                                          String protocol,
                                          Logger log)
        throws InstantiationException, NoRouteToHostException {
        return getInstance(domain,protocol,new FindTalkClient(domain, log),
                           log);
    }

    /**
     * Install the class name with the associated network protocol.
     */
    public static void installClient(String className)
        throws ClassNotFoundException, InstantiationException {
        try {
            // The field must be public for getField to find it, and it is read with a null target,
            // so it must be static. Installing a second class with the same protocol replaces the
            // first in the map.
            Class c = Class.forName(className);
            Field f = c.getField("NETWORK_PROTOCOL");
            String protocol = (String) f.get(null);
            s_impls.put(protocol, c);
        }
        catch (IllegalArgumentException ex) {
            throw new InstantiationException
                ("The STAMR class is malformed: " + ex);
        }
        catch (IllegalAccessException ex) {
            throw new InstantiationException
                ("The STAMR class is malformed: " + ex);
        }
        catch (NoSuchFieldException ex) {
            throw new InstantiationException
                ("The class is missing NETWORK_PROTOCOL");
        }
    }

    public static String getRealmAuthServerURL(String realm) {
        // Returns what the trust kernel reports as the trust point URL for the realm.
        return NameAssertion.getTrustKernel().getTrustPointURL(realm);
    }

    // registered clients: maps protocol names to implementation
    private static HashMap s_impls = new HashMap();

    /**
     * Creates a new STAMRClient.
     */
    private static STAMRClient getInstance
        (String domain,
         String protocol,
         FindTalkClient ft,
         Logger log) throws InstantiationException, NoRouteToHostException {
        // Fails before any network traffic if no class is registered for the protocol.
        Class c = (Class) s_impls.get(protocol);
        if (c == null) {
            log.log(landavio.stamr.common.Logger.ERROR,
                    "missing implementation that supports "+protocol);
            throw new InstantiationException("unable to load for " +
                                             protocol);
        }

        try {
            STAMRDescriptor [] descs
            = ft.queryForSTAMR(domain, protocol);

            // A null result is an immediate failure; an empty array falls through to the probe
            // loop and fails there as "No STAMR answering".
            if (descs == null) {
                log.log(landavio.stamr.common.Logger.ERROR,
                        new StringBuffer()
                        .append("unable to obtain a STAMR for ")
                        .append(domain)
                        .append(" using ")
                        .append(protocol)
                        .toString());
                throw new InstantiationException("unable to load for domain " +
                                                 domain);
            }

            // A single instance is created first and used to probe, which relies on testConnection
            // not needing init.
            STAMRClient clt = (STAMRClient) c.newInstance();
            STAMRDescriptor desc = null;
            boolean found = false;
            // Stops at the first descriptor that accepts a TCP connect, so desc is left holding
            // the answering router; later descriptors are not tried.
            for (int i = 0; i < descs.length && !found; i++) {
                desc = descs[i];
                found = clt.testConnection(desc);
            }
            if (!found) {
                log.log(landavio.stamr.common.Logger.ERROR, "No STAMR answering for domain {0}", domain);
                log.log(landavio.stamr.common.Logger.INFO, "Either there are no STAMRS listening in the domain or there is a network problem preventing you from connecting.");                
                throw new InstantiationException("No STAMR answering for domain " + domain);
            }
            clt.init(domain, desc, log);
            return clt;
        }
        catch (IllegalAccessException ex) {
            log.log(landavio.stamr.common.Logger.ERROR,
                    "illegal access exception when creating new client:" +
                    ex);
            throw new InstantiationException(ex.toString());
        }
        catch (IOException ex) {
            log.log(landavio.stamr.common.Logger.ERROR, "Unable to contact findtalk: {0}",
                    ex.getMessage());
            throw new NoRouteToHostException(ex.getMessage());
        }
    }
}
