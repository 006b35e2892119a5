/*
 * Part of the stand-in servers (not the product's own router): stands in for the message router
 * "STAMR" (protocol.md §4, §5). It listens on TCP, logs each client on with ESRP (RouterResource),
 * answers SCP requests addressed to its router ID through the repo's SCP handlers, stamps the
 * Sender of every SEND and routes it by its To header: to a resource name, an alias, every
 * connected resource of a principal, or a service (RouterService) living inside the router.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import landavio.fast.NameAssertion;
import landavio.stamr.common.Principal;
import landavio.stamr.common.ResourceState;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPClose;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.services.ISTAMR;
import landavio.stamr.services.ServerResource;
import landavio.stamr.services.scp.SCPConnectEvent;
import landavio.stamr.services.scp.SCPDisconnectEvent;
import landavio.stamr.services.scp.SCPDispatcher;
import landavio.stamr.services.scp.SCPPacket;
import landavio.stamr.services.scp.SCPReplyPacket;
import landavio.util.ASCIIString;

public class Router implements ISTAMR
{
    /** the principal of the router's own name assertion */
    static final String PRINCIPAL = "landavio.stamr";

    /** the time to live granted to connections, in minutes (the client needs more than 2) */
    private static final int s_ttl = 10;

    private static final String s_connectEvent = "stamr.connect";
    private static final String s_disconnectEvent = "stamr.disconnect";

    private Realm m_realm;
    private String m_id;
    private ASCIIString m_idName;
    private String m_host;
    private int m_port;
    private Logger m_log;
    private ServerSocketChannel m_server;
    private int m_count;

    /** resource names and service addresses (lower case) to RouterResource / ServiceEntry */
    private HashMap m_names;
    /** principal names (lower case) to the list of their connected RouterResources */
    private HashMap m_principals;
    /** service principal names (lower case) to ServiceEntry */
    private HashMap m_services;
    /** aliases (lower case) to RouterResource */
    private HashMap m_aliases;
    /** event names (lower case) to the list of subscribed RouterResources */
    private HashMap m_events;
    /** principal names to the set of services (upper case) not let through to them */
    private HashMap m_blocked;
    /** every open connection, logged on or not */
    private HashSet m_connections;

    public Router(Realm realm, String routerId, String host, int port)
    {
        m_realm = realm;
        m_id = routerId;
        m_idName = new ASCIIString(routerId);
        m_host = host;
        m_port = port;
        m_log = Logger.getLogger("standin.Router");
        m_count = 0;
        m_names = new HashMap();
        m_principals = new HashMap();
        m_services = new HashMap();
        m_aliases = new HashMap();
        m_events = new HashMap();
        m_blocked = new HashMap();
        m_connections = new HashSet();
    }

    /** takes a service in; it answers for its principal and for the address "stamr:<principal>/0" */
    public void addService(RouterService s)
    {
        ServiceEntry e = new ServiceEntry(s);
        synchronized (this) {
            m_services.put(s.getPrincipal().toLowerCase(), e);
            m_names.put(e.getAddress().toLowerCase(), e);
        }
        s.attach(e);
    }

    /** listens on host:port and serves connections on threads of its own */
    public void start()
        throws IOException
    {
        m_server = ServerSocketChannel.open();
        m_server.socket().bind(new InetSocketAddress(m_host, m_port));
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                try {
                    while (true) {
                        SocketChannel c = m_server.accept();
                        c.configureBlocking(true);
                        RouterResource r = new RouterResource(Router.this, c, m_log);
                        synchronized (Router.this) {
                            m_connections.add(r);
                        }
                        r.start();
                    }
                } catch (IOException e) {
                    m_log.log(Level.FINE, "router stops accepting: " + e);
                }
            }
        }, "router " + m_id);
        t.setDaemon(true);
        t.start();
        m_log.log(Level.INFO, "router " + m_id + " listening on " + m_host + ":" + getPort());
    }

    public int getPort()
    {
        return m_server.socket().getLocalPort();
    }

    /** closes the listening socket and every connection, telling logged-on clients with CLOSE Shutdown */
    public void stop()
    {
        try {
            m_server.close();
        } catch (IOException e) {
            // already closed
        }
        Object[] all;
        synchronized (this) {
            all = m_connections.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            RouterResource r = (RouterResource)all[i];
            if (r.getState() == ResourceState.CONNECTED) {
                try {
                    r.getOutputStream().send(new SMRPClose(m_idName, SMRPClose.SHUTDOWN));
                } catch (Exception e) {
                    // closed below anyway
                }
            }
            r.close();
        }
    }

    Realm getRealm()
    {
        return m_realm;
    }

    ASCIIString getIdName()
    {
        return m_idName;
    }

    /** names a freshly logged-on resource and enters it in the routing tables */
    synchronized void register(RouterResource r)
    {
        String principal = r.getPrincipal().getName();
        r.setName(new ASCIIString("stamr:" + principal + "/" + (++m_count)));
        m_names.put(r.getName().toString().toLowerCase(), r);
        List l = (List)m_principals.get(principal);
        if (l == null) {
            l = new ArrayList();
            m_principals.put(principal, l);
        }
        l.add(r);
    }

    /** a connection ended: out of the tables, and its logoff told */
    void closed(RouterResource r)
    {
        synchronized (this) {
            m_connections.remove(r);
            if (r.getName() == null || m_names.remove(r.getName().toString().toLowerCase()) == null) {
                return;
            }
            String principal = r.getPrincipal().getName();
            List l = (List)m_principals.get(principal);
            l.remove(r);
            if (l.isEmpty()) {
                m_principals.remove(principal);
            }
            m_aliases.values().removeAll(java.util.Collections.singleton(r));
            for (Iterator i = m_events.values().iterator(); i.hasNext();) {
                ((List)i.next()).remove(r);
            }
        }
        connected(r, false);
    }

    /** tells the services and the subscribers of stamr.connect / stamr.disconnect of a logon or logoff */
    void connected(RouterResource r, boolean on)
    {
        m_log.log(Level.INFO, (on ? "logon " : "logoff ") + r.getName());
        Object[] services;
        Object[] subscribers;
        synchronized (this) {
            services = m_services.values().toArray();
            List l = (List)m_events.get(on ? s_connectEvent : s_disconnectEvent);
            subscribers = (l == null) ? new Object[0] : l.toArray();
        }
        for (int i = 0; i < services.length; i++) {
            ((ServiceEntry)services[i]).m_service.resourceChanged(r.getPrincipal().getName(),
                                                                  r.getName().toString(), on);
        }
        for (int i = 0; i < subscribers.length; i++) {
            SCPPacket evt;
            if (on) {
                SCPConnectEvent c = new SCPConnectEvent();
                c.setFullName(new ASCIIString(r.getPrincipal().getName()));
                evt = c;
            } else {
                evt = new SCPDisconnectEvent();
            }
            evt.setTarget(r.getName());
            RouterResource s = (RouterResource)subscribers[i];
            evt.setHeader(SMRP.TO_H, s.getName());
            evt.setHeader(SMRP.FROM_H, m_idName);
            evt.setHeader(SMRP.SENDER_H, m_idName);
            s.enqueueMessage(evt);
        }
    }

    /** a SEND from a logged-on resource: stamped, then answered (SCP) or routed, else ERROR 404 */
    void route(RouterResource from, SMRPPacket pkt)
    {
        pkt.setHeader(SMRP.SENDER_H, from.getName());
        ASCIIString to = pkt.getHeader(SMRP.TO_H);
        if (to != null && to.toString().equalsIgnoreCase(m_id)) {
            answerSCP(from, pkt);
        } else if (!deliver(pkt)) {
            from.enqueueMessage(error(pkt, SMRPCode.NOT_FOUND, "no receiver for " + to));
        }
    }

    private void answerSCP(RouterResource from, SMRPPacket pkt)
    {
        SMRPPacket reply;
        try {
            reply = SCPDispatcher.execute(pkt, this);
            if (reply == null) {
                return;
            }
            reply.setHeader(SMRP.SENDER_H, m_idName);
        } catch (Exception e) {
            // not SCP, a wrong SCP version, or a request without its SCP-Value
            reply = error(pkt, SMRPCode.BAD_REQUEST, e.toString());
        }
        from.enqueueMessage(reply);
    }

    private SMRPError error(SMRPPacket pkt, SMRPCode code, String message)
    {
        SMRPError err = new SMRPError(code);
        err.setMessage(message);
        // the client finds the handler of an error by its Service, and the request by its Seq
        err.setHeader(SMRP.SERVICE_H, pkt.getHeader(SMRP.SERVICE_H));
        err.setHeader(SMRP.SEQ_H, pkt.getHeader(SMRP.SEQ_H));
        err.setHeader(SMRP.SENDER_H, m_idName);
        return err;
    }

    /** hands a stamped SEND to every receiver its To names; false when there is none */
    boolean deliver(SMRPPacket pkt)
    {
        ASCIIString to = pkt.getHeader(SMRP.TO_H);
        if (to == null) {
            return false;
        }
        String key = to.toString().toLowerCase();
        ASCIIString service = pkt.getHeader(SMRP.SERVICE_H);
        List targets = new ArrayList();
        synchronized (this) {
            Object t = m_names.get(key);
            if (t == null) {
                t = m_aliases.get(key);
            }
            if (t == null) {
                t = m_services.get(key);
            }
            if (t != null) {
                targets.add(t);
            } else if (m_principals.get(key) != null) {
                targets.addAll((List)m_principals.get(key));
            }
            for (Iterator i = targets.iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof RouterResource && service != null) {
                    HashSet blocked = (HashSet)m_blocked.get(((RouterResource)o).getPrincipal().getName());
                    if (blocked != null && blocked.contains(service.toString().toUpperCase())) {
                        i.remove();
                    }
                }
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            Object o = targets.get(i);
            if (o instanceof RouterResource) {
                ((RouterResource)o).enqueueMessage(pkt.copy());
            } else {
                ((ServiceEntry)o).m_service.deliver(pkt.copy());
            }
        }
        return !targets.isEmpty();
    }

    // ISTAMR, for the SCP handlers

    public int getTTL()
    {
        return s_ttl;
    }

    public synchronized ASCIIString getConnectedResources()
    {
        ASCIIString list = new ASCIIString();
        for (Iterator i = m_names.values().iterator(); i.hasNext();) {
            Object o = i.next();
            String name = (o instanceof RouterResource) ? ((RouterResource)o).getName().toString()
                : ((ServiceEntry)o).getAddress();
            list.append(new ASCIIString(name)).append('\n');
        }
        return list;
    }

    public String getBanner()
    {
        return "Stand-in message router " + m_id;
    }

    public synchronized ServerResource getResource(ASCIIString name)
    {
        Object o = (name == null) ? null : m_names.get(name.toString().toLowerCase());
        return (o instanceof RouterResource) ? (ServerResource)o : null;
    }

    public synchronized boolean addAlias(ASCIIString alias, ServerResource r)
    {
        String key = alias.toString().toLowerCase();
        Object owner = m_aliases.get(key);
        if (r == null || (owner != null && owner != r)) {
            return false;
        }
        m_aliases.put(key, r);
        return true;
    }

    public synchronized boolean removeAlias(ASCIIString alias, ServerResource r)
    {
        String key = alias.toString().toLowerCase();
        if (r == null || m_aliases.get(key) != r) {
            return false;
        }
        m_aliases.remove(key);
        return true;
    }

    public synchronized void registerForEvent(ASCIIString event, ServerResource r)
    {
        if (event == null || r == null) {
            return;
        }
        String key = event.toString().toLowerCase();
        List l = (List)m_events.get(key);
        if (l == null) {
            l = new ArrayList();
            m_events.put(key, l);
        }
        if (!l.contains(r)) {
            l.add(r);
        }
    }

    public synchronized void unregisterForEvent(ASCIIString event, ServerResource r)
    {
        if (event == null) {
            return;
        }
        List l = (List)m_events.get(event.toString().toLowerCase());
        if (l != null) {
            l.remove(r);
        }
    }

    public synchronized void setAllowedService(ASCIIString service, NameAssertion na)
    {
        HashSet blocked = (HashSet)m_blocked.get(Principal.computeName(na, null));
        if (blocked != null) {
            blocked.remove(service.toString().toUpperCase());
        }
    }

    public synchronized void setDisallowedService(ASCIIString service, NameAssertion na)
    {
        String principal = Principal.computeName(na, null);
        HashSet blocked = (HashSet)m_blocked.get(principal);
        if (blocked == null) {
            blocked = new HashSet();
            m_blocked.put(principal, blocked);
        }
        blocked.add(service.toString().toUpperCase());
    }

    /** the router as one service inside it sees it */
    private class ServiceEntry implements ServiceLink
    {
        RouterService m_service;
        private String m_address;

        ServiceEntry(RouterService s)
        {
            m_service = s;
            m_address = "stamr:" + s.getPrincipal().toLowerCase() + "/0";
        }

        public String getAddress()
        {
            return m_address;
        }

        public boolean send(SMRPPacket packet)
        {
            packet.setHeader(SMRP.SENDER_H, m_address);
            return deliver(packet);
        }

        public String[] getResources(String principal)
        {
            synchronized (Router.this) {
                List l = (List)m_principals.get(principal.toLowerCase());
                String[] names = new String[(l == null) ? 0 : l.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ((RouterResource)l.get(i)).getName().toString();
                }
                return names;
            }
        }
    }
}
