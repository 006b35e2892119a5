/*
 * Part of the stand-in servers (not the product's own presence service,
 * landavio.presence.service.PresenceService): stands in for the presence service, principal
 * "landavio.presence", Service spp, that lives inside the stand-in router. It keeps in memory (a
 * restart forgets them) each user's watch list with its groups (clusters), the pending approvals,
 * the status list, status text, do-not-disturb flag and activity, answers GET and SET, relays
 * SUBSCRIBE as ACCESS and the ALLOW/DENY answers, and sends NOTIFY to the watchers (and the user
 * itself) whenever a state changes: logon, logoff, idle after the time-to-idle, EVENTs.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Logger;

import landavio.presence.SPPAccess;
import landavio.presence.SPPAllow;
import landavio.presence.SPPDeny;
import landavio.presence.SPPEvent;
import landavio.presence.SPPGet;
import landavio.presence.SPPNotify;
import landavio.presence.SPPReplyPacket;
import landavio.presence.SPPSet;
import landavio.presence.SPPSubscribe;
import landavio.presence.SPPUnsubscribe;
import landavio.presence.WatchState;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.Utilities;
import landavio.util.ASCIIString;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

public class PresenceServer implements RouterService
{
    /** time to idle: a user with no activity event for this long is IDLE */
    private static final long s_tti = 5 * 60 * 1000;
    /** how often the idle states are checked */
    private static final long s_check = 5000;
    /** the status list of a user who has not edited one */
    private static final String[] s_statuses = { "Available", "Busy", "In a meeting", "Out to lunch", "Be right back" };
    private static final String s_root = "0";

    private KeyStore m_keys;
    private ServiceLink m_link;
    /** pid -> User */
    private Map m_users = new HashMap();
    /** the packets of one request or check, sent once the lock is let go */
    private List m_out = new LinkedList();
    /** checks idle states while anybody is on line */
    private Timer m_timer;

    public PresenceServer(KeyStore keys)
    {
        m_keys = keys;
    }

    public String getPrincipal()
    {
        return "landavio.presence";
    }

    public void attach(ServiceLink link)
    {
        m_link = link;
    }

    public void deliver(SMRPPacket pkt)
    {
        List out;
        synchronized (this) {
            try {
                dispatch(pkt);
            } catch (RuntimeException e) {
                Logger.getLogger("standin").warning("presence: " + e);
                if (SPPGet.s_get.equals(pkt.getHeader(SMRP.METHOD_H))) {
                    reply(pkt, SMRPCode.BAD_REQUEST, null);
                }
            }
            out = take();
        }
        flush(out);
    }

    public void resourceChanged(String principal, String sender, boolean connected)
    {
        List out;
        synchronized (this) {
            User u = user(principal.toLowerCase());
            boolean wasOn = !u.m_resources.isEmpty();
            if (connected) {
                u.m_resources.add(sender);
                u.m_known = true;
            } else {
                u.m_resources.remove(sender);
            }
            if (!wasOn && connected) {
                u.m_lastActive = System.currentTimeMillis();
                u.m_dnd = false;
            }
            update(u);
            checkTimer();
            out = take();
        }
        flush(out);
    }

    private List take()
    {
        List out = m_out;
        m_out = new LinkedList();
        return out;
    }

    private void flush(List out)
    {
        Iterator i = out.iterator();
        while (i.hasNext()) {
            m_link.send((SMRPPacket) i.next());
        }
    }

    /** runs the idle check while somebody is on line, and stops its thread when nobody is */
    private void checkTimer()
    {
        boolean anyOn = false;
        Iterator i = m_users.values().iterator();
        while (i.hasNext() && !anyOn) {
            anyOn = !((User) i.next()).m_resources.isEmpty();
        }
        if (anyOn && m_timer == null) {
            m_timer = new Timer(true);
            m_timer.schedule(new TimerTask() {
                public void run()
                {
                    List out;
                    synchronized (PresenceServer.this) {
                        Iterator u = m_users.values().iterator();
                        while (u.hasNext()) {
                            update((User) u.next());
                        }
                        out = take();
                    }
                    flush(out);
                }
            }, s_check, s_check);
        } else if (!anyOn && m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    private void dispatch(SMRPPacket pkt)
    {
        ASCIIString method = pkt.getHeader(SMRP.METHOD_H);
        ASCIIString sender = pkt.getSender();
        if (method == null || sender == null) {
            return;
        }
        User u = user(Utilities.extractPrincipal(sender).toString().toLowerCase());

        // bodies come encrypted with the key the client made for landavio.presence@ANY
        ASCIIString keyId = pkt.getHeader(SMRP.KEY_ID_H);
        if (keyId != null && pkt.hasBody()) {
            byte[] key = m_keys.getKey(keyId.toString());
            if (key == null || !pkt.decrypt(key)) {
                if (method.equals(SPPGet.s_get) || method.equals(SPPSet.s_set)) {
                    reply(pkt, SMRPCode.FORBIDDEN, null);
                }
                return;
            }
        }

        if (method.equals(SPPGet.s_get)) {
            get(pkt, u);
        } else if (method.equals(SPPSet.s_set)) {
            set(pkt, u);
        } else if (method.equals(SPPSubscribe.s_subscribe)) {
            ASCIIString cid = SPPSubscribe.getClusterID(pkt);
            addMember(u, cid == null ? s_root : cid.toString(), pid(SPPSubscribe.getPrincipal(pkt)));
        } else if (method.equals(SPPUnsubscribe.s_unsubscribe)) {
            unwatch(u, pid(SPPUnsubscribe.getPrincipal(pkt)));
        } else if (method.equals(SPPEvent.s_event)) {
            event(pkt, u);
        } else if (method.equals(SPPAllow.s_allow)) {
            answer(u, pid(SPPAllow.getPrincipal(pkt)), true);
        } else if (method.equals(SPPDeny.s_deny)) {
            answer(u, pid(SPPDeny.getPrincipal(pkt)), false);
        }
    }

    private void get(SMRPPacket pkt, User u)
    {
        ASCIIString target = SPPGet.getTarget(pkt);
        StringBuffer doc = new StringBuffer();
        if (SPPGet.TTI.equals(target)) {
            doc.append(s_tti);
        } else if (SPPGet.STATE.equals(target)) {
            User p = user(pid(SPPGet.getPrincipal(pkt)));
            if (p != u && !p.m_watchers.contains(u.m_pid)) {
                reply(pkt, SMRPCode.FORBIDDEN, null);
                return;
            }
            doc.append("<presence>");
            principalXml(doc, p);
            doc.append("</presence>");
        } else if (SPPGet.MY_STATUSES.equals(target)) {
            doc.append("<statuses>");
            Iterator i = u.m_statuses.iterator();
            while (i.hasNext()) {
                doc.append("<status>").append(encode((String) i.next())).append("</status>");
            }
            doc.append("</statuses>");
        } else if (SPPGet.WATCHLIST.equals(target)) {
            // the user's own entry comes first, then the root group's members and groups
            doc.append("<watchlist>");
            principalXml(doc, u);
            contentsXml(doc, u, (Cluster) u.m_clusters.get(s_root));
            doc.append("</watchlist>");
        } else if (SPPGet.CLUSTER.equals(target)) {
            ASCIIString cid = SPPGet.getClusterID(pkt);
            Cluster c = (cid == null) ? null : (Cluster) u.m_clusters.get(cid.toString());
            if (c == null) {
                reply(pkt, SMRPCode.NOT_FOUND, null);
                return;
            }
            clusterXml(doc, u, c);
        } else if (SPPGet.PENDING.equals(target)) {
            doc.append("<pending-approvals>");
            pendingXml(doc, u.m_pending);
            doc.append("</pending-approvals>");
        } else if (SPPGet.PENDING_WATCHEES.equals(target)) {
            Set asked = new LinkedHashSet();
            Iterator i = watched(u).iterator();
            while (i.hasNext()) {
                String pid = (String) i.next();
                if (user(pid).m_pending.contains(u.m_pid)) {
                    asked.add(pid);
                }
            }
            doc.append("<pending-watchees>");
            pendingXml(doc, asked);
            doc.append("</pending-watchees>");
        } else if (SPPGet.DISPLAY_NAME.equals(target)) {
            // no directory holds display names here: a known user is named by its id, as in the directory
            String pid = pid(SPPGet.getPrincipal(pkt));
            if (!m_users.containsKey(pid)) {
                reply(pkt, SMRPCode.NOT_FOUND, null);
                return;
            }
            doc.append(pid);
        } else if (SPPGet.DIRECTORY.equals(target)) {
            if (!directoryXml(doc, pkt.hasBody() ? pkt.getASCIIBody().toString().trim() : "/")) {
                reply(pkt, SMRPCode.NOT_FOUND, null);
                return;
            }
        } else {
            reply(pkt, SMRPCode.NOT_IMPLEMENTED, null);
            return;
        }
        reply(pkt, SMRPCode.OK, doc.toString());
    }

    /** SETs are not answered, as the client awaits none but add-cluster */
    private void set(SMRPPacket pkt, User u)
    {
        ASCIIString target = SPPSet.getTarget(pkt);
        if (SPPSet.CLUSTER.equals(target)) {
            setCluster(pkt, u);
        } else if (SPPSet.STATUS.equals(target)) {
            if (pkt.hasBody()) {
                String status = pkt.getASCIIBody().toString().trim();
                if (status.length() > 0 && !u.m_statuses.contains(status)) {
                    u.m_statuses.add(status);
                }
            }
        } else if (SPPSet.UPDATE_STATUS.equals(target)) {
            u.m_statuses.clear();
            List lines = SPPSet.getGroupMembers(pkt);
            for (int i = 0; lines != null && i < lines.size(); i++) {
                String status = lines.get(i).toString().trim();
                if (status.length() > 0) {
                    u.m_statuses.add(status);
                }
            }
        } else if (SPPSet.ADD_TO_CLUSTER.equals(target)) {
            String cid = SPPSet.getClusterID(pkt).toString();
            List members = SPPSet.getGroupMembers(pkt);
            for (int i = 0; members != null && i < members.size(); i++) {
                addMember(u, cid, pid((ASCIIString) members.get(i)));
            }
        } else if (SPPSet.MOVE_MEMBER.equals(target)) {
            XMLElement move = parse(pkt);
            if (move != null) {
                Cluster from = (Cluster) u.m_clusters.get(move.getAttribute("from"));
                Cluster to = (Cluster) u.m_clusters.get(move.getAttribute("to"));
                XMLElement what = move.getChild(0);
                if (from != null && to != null) {
                    if (what.getElementName().equals("principal")) {
                        String pid = what.getTrimmedData().toLowerCase();
                        if (from.m_members.remove(pid) && !to.m_members.contains(pid)) {
                            to.m_members.add(pid);
                        }
                    } else {
                        moveCluster(u, (Cluster) u.m_clusters.get(what.getTrimmedData()), from, to);
                    }
                }
            }
        } else if (SPPSet.RENAME_CLUSTER.equals(target)) {
            Cluster c = (Cluster) u.m_clusters.get(SPPSet.getClusterID(pkt).toString());
            ASCIIString name = SPPSet.getClusterName(pkt);
            if (c != null && c != u.m_clusters.get(s_root) && name != null) {
                c.m_name = name.toString();
            }
        }
    }

    /** SET CLUSTER: add-cluster (answered with the new id), drop-cluster, remove-from-cluster */
    private void setCluster(SMRPPacket pkt, User u)
    {
        XMLElement body = parse(pkt);
        if (body == null) {
            reply(pkt, SMRPCode.BAD_REQUEST, null);
            return;
        }
        String op = body.getElementName();
        if (op.equals("add-cluster")) {
            Cluster parent = (Cluster) u.m_clusters.get(body.getAttribute("parent"));
            if (parent == null) {
                reply(pkt, SMRPCode.NOT_FOUND, null);
                return;
            }
            Cluster c = new Cluster(String.valueOf(++u.m_lastCluster), body.getAttribute("name"), parent);
            u.m_clusters.put(c.m_id, c);
            parent.m_subs.add(c);
            reply(pkt, SMRPCode.OK, c.m_id);
        } else if (op.equals("drop-cluster")) {
            Cluster c = (Cluster) u.m_clusters.get(body.getAttribute("id"));
            if (c != null && c.m_parent != null) {
                dropCluster(u, c, "true".equals(body.getOptAttribute("andRemove")));
            }
        } else if (op.equals("remove-from-cluster")) {
            Cluster c = (Cluster) u.m_clusters.get(body.getAttribute("id"));
            XMLElement members = body.getOptChild("remove-members");
            for (int i = 0; c != null && members != null && i < members.getNumChildren(); i++) {
                XMLElement m = members.getChild(i);
                String pid = m.getAttribute("id").toLowerCase();
                c.m_members.remove(pid);
                if ("true".equals(m.getOptAttribute("andRemove"))) {
                    unwatch(u, pid);
                } else if (!watched(u).contains(pid)) {
                    // still on the watch list: it moves up to the root group
                    ((Cluster) u.m_clusters.get(s_root)).m_members.add(pid);
                }
            }
        }
    }

    private void event(SMRPPacket pkt, User u)
    {
        ASCIIString e = SPPEvent.getEvent(pkt);
        if (SPPEvent.ACTIVE.equals(e)) {
            u.m_lastActive = System.currentTimeMillis();
            update(u);
        } else if (SPPEvent.NEW_STATUS.equals(e)) {
            u.m_status = pkt.hasBody() ? pkt.getASCIIBody().toString().trim() : "";
            notifyAll(u, true);
        } else if (SPPEvent.BLOCKING_ON.equals(e) || SPPEvent.BLOCKING_OFF.equals(e)) {
            u.m_dnd = SPPEvent.BLOCKING_ON.equals(e);
            update(u);
        }
    }

    /** the watchee u answers a watcher's request */
    private void answer(User u, String watcher, boolean allow)
    {
        if (!u.m_pending.remove(watcher)) {
            return;
        }
        User w = user(watcher);
        ASCIIString me = new ASCIIString(u.m_pid);
        if (allow) {
            u.m_watchers.add(watcher);
            queue(SPPAllow.makeAllow(me), watcher);
            notify(u, w);
            // as the client's invitation dialog tells the watchee: the watcher, who asked first,
            // goes onto the watchee's list as well
            w.m_watchers.add(u.m_pid);
            w.m_pending.remove(u.m_pid);
            if (!watched(u).contains(watcher)) {
                ((Cluster) u.m_clusters.get(s_root)).m_members.add(watcher);
            }
            notify(w, u);
        } else {
            removeEverywhere(w, u.m_pid);
            SPPDeny deny = SPPDeny.makeDeny(me);
            deny.setMessage(new ASCIIString(u.m_pid + " declined to be watched"));
            queue(deny, watcher);
        }
    }

    /**
     * Puts pid into the group cid of u's watch list. A pid that u may not watch yet becomes
     * pending, and its user is asked with ACCESS.
     */
    private void addMember(User u, String cid, String pid)
    {
        Cluster c = (Cluster) u.m_clusters.get(cid);
        if (c == null || pid.equals(u.m_pid) || pid.length() == 0) {
            return;
        }
        if (!c.m_members.contains(pid)) {
            c.m_members.add(pid);
        }
        User p = user(pid);
        if (p.m_watchers.contains(u.m_pid)) {
            notify(p, u);
        } else if (p.m_pending.add(u.m_pid)) {
            ASCIIString watcher = new ASCIIString(u.m_pid);
            queue(SPPAccess.makeAccess(watcher, watcher), pid);
        }
    }

    /** u no longer watches pid, nor asks to */
    private void unwatch(User u, String pid)
    {
        removeEverywhere(u, pid);
        User p = user(pid);
        p.m_watchers.remove(u.m_pid);
        p.m_pending.remove(u.m_pid);
    }

    private void removeEverywhere(User u, String pid)
    {
        Iterator i = u.m_clusters.values().iterator();
        while (i.hasNext()) {
            ((Cluster) i.next()).m_members.remove(pid);
        }
    }

    /**
     * Drops a group and its sub-groups. With andRemove its principals leave the watch list;
     * without, the sub-groups and the principals in no other group move up to the parent.
     */
    private void dropCluster(User u, Cluster c, boolean andRemove)
    {
        List gone = new ArrayList();
        Set pids = new LinkedHashSet();
        collect(c, andRemove, gone, pids);
        c.m_parent.m_subs.remove(c);
        Iterator i = gone.iterator();
        while (i.hasNext()) {
            u.m_clusters.remove(((Cluster) i.next()).m_id);
        }
        if (!andRemove) {
            i = c.m_subs.iterator();
            while (i.hasNext()) {
                Cluster sub = (Cluster) i.next();
                sub.m_parent = c.m_parent;
                c.m_parent.m_subs.add(sub);
            }
        }
        Set still = watched(u);
        i = pids.iterator();
        while (i.hasNext()) {
            String pid = (String) i.next();
            if (andRemove) {
                unwatch(u, pid);
            } else if (!still.contains(pid)) {
                c.m_parent.m_members.add(pid);
            }
        }
    }

    private void collect(Cluster c, boolean deep, List gone, Set pids)
    {
        gone.add(c);
        pids.addAll(c.m_members);
        Iterator i = c.m_subs.iterator();
        while (deep && i.hasNext()) {
            collect((Cluster) i.next(), deep, gone, pids);
        }
    }

    private void moveCluster(User u, Cluster c, Cluster from, Cluster to)
    {
        if (c == null || c.m_parent != from) {
            return;
        }
        // a group cannot go into itself or below itself
        for (Cluster up = to; up != null; up = up.m_parent) {
            if (up == c) {
                return;
            }
        }
        from.m_subs.remove(c);
        to.m_subs.add(c);
        c.m_parent = to;
    }

    /** every pid in any group of u's watch list */
    private Set watched(User u)
    {
        Set pids = new LinkedHashSet();
        Iterator i = u.m_clusters.values().iterator();
        while (i.hasNext()) {
            pids.addAll(((Cluster) i.next()).m_members);
        }
        return pids;
    }

    /** the state of u now: OFF-LINE, or ACTIVE/IDLE after the time to idle, -DND when blocking */
    private static String state(User u)
    {
        if (u.m_resources.isEmpty()) {
            return WatchState.OFF_LINE.getDisplay().toString();
        }
        boolean idle = System.currentTimeMillis() - u.m_lastActive >= s_tti;
        WatchState s;
        if (u.m_dnd) {
            s = idle ? WatchState.IDLE_DND : WatchState.ACTIVE_DND;
        } else {
            s = idle ? WatchState.IDLE : WatchState.ACTIVE;
        }
        return s.getDisplay().toString();
    }

    /** notifies the watchers when u's state has changed */
    private void update(User u)
    {
        String s = state(u);
        if (!s.equals(u.m_state)) {
            // a client that has just logged on asks for its own state itself
            boolean self = !u.m_state.equals(WatchState.OFF_LINE.getDisplay().toString());
            u.m_state = s;
            u.m_since = System.currentTimeMillis();
            notifyAll(u, self);
        }
    }

    /** NOTIFY of u to every watcher that has u on its watch list, and to u itself if self */
    private void notifyAll(User u, boolean self)
    {
        if (self) {
            notify(u, u);
        }
        Iterator i = u.m_watchers.iterator();
        while (i.hasNext()) {
            User w = user((String) i.next());
            if (watched(w).contains(u.m_pid)) {
                notify(u, w);
            }
        }
    }

    private void notify(User about, User to)
    {
        if (to.m_resources.isEmpty()) {
            return;
        }
        StringBuffer doc = new StringBuffer("<notify>");
        principalXml(doc, about);
        doc.append("</notify>");
        queue(SPPNotify.makeNotify(new ASCIIString(doc.toString())), to.m_pid);
    }

    private void queue(SMRPPacket pkt, String to)
    {
        pkt.setHeader(SMRP.TO_H, to);
        m_out.add(pkt);
    }

    private void reply(SMRPPacket req, SMRPCode code, String body)
    {
        SPPReplyPacket rsp = SPPReplyPacket.makePacket();
        rsp.setResponseCode(code);
        rsp.setHeader(SMRP.TO_H, req.getSender());
        rsp.setHeader(SMRP.SEQ_H, req.getHeader(SMRP.SEQ_H));
        if (body != null) {
            rsp.setBody(new ASCIIString(body));
        }
        m_out.add(rsp);
    }

    private void principalXml(StringBuffer doc, User p)
    {
        doc.append("<principal id=\"").append(encode(p.m_pid)).append("\" state=\"").append(p.m_state).append("\">");
        doc.append("<status>").append(encode(p.m_status)).append("</status>");
        doc.append("<since>").append(System.currentTimeMillis() - p.m_since).append("</since>");
        if (!p.m_resources.isEmpty()) {
            doc.append("<resource>").append(encode((String) p.m_resources.iterator().next())).append("</resource>");
        }
        doc.append("</principal>");
    }

    private void clusterXml(StringBuffer doc, User u, Cluster c)
    {
        doc.append("<cluster id=\"").append(c.m_id).append("\" name=\"").append(encode(c.m_name)).append("\">");
        contentsXml(doc, u, c);
        doc.append("</cluster>");
    }

    /** a group's principals (pending ones as pending-principal), then its sub-groups */
    private void contentsXml(StringBuffer doc, User u, Cluster c)
    {
        Iterator i = c.m_members.iterator();
        while (i.hasNext()) {
            User p = user((String) i.next());
            if (p.m_watchers.contains(u.m_pid)) {
                principalXml(doc, p);
            } else {
                doc.append("<pending-principal id=\"").append(encode(p.m_pid)).append("\"/>");
            }
        }
        i = c.m_subs.iterator();
        while (i.hasNext()) {
            clusterXml(doc, u, (Cluster) i.next());
        }
    }

    private static void pendingXml(StringBuffer doc, Set pids)
    {
        Iterator i = pids.iterator();
        while (i.hasNext()) {
            String pid = encode((String) i.next());
            doc.append("<principal id=\"").append(pid).append("\">").append(pid).append("</principal>");
        }
    }

    /**
     * The directory is the users who have logged on since the start, filed by the labels of their
     * domain from the top, as an LDAP tree is by its domain components: path "/" lists a group
     * "com" (dn "/com"), "/com" lists "example" (dn "/com/example"), and "/com/example" lists the
     * users of example.com (dn = principal).
     */
    private boolean directoryXml(StringBuffer doc, String path)
    {
        String at = path.equals("/") ? "" : path;
        TreeMap groups = new TreeMap();
        TreeMap users = new TreeMap();
        Iterator i = m_users.values().iterator();
        while (i.hasNext()) {
            User u = (User) i.next();
            int sign = u.m_pid.indexOf('@');
            if (!u.m_known || sign == -1) {
                continue;
            }
            String dn = "";
            String[] labels = u.m_pid.substring(sign + 1).split("\\.");
            for (int l = labels.length - 1; l >= 0; l--) {
                dn += "/" + labels[l];
            }
            if (dn.equals(at)) {
                users.put(u.m_pid, u.m_pid);
            } else if (dn.startsWith(at + "/")) {
                String label = dn.substring(at.length() + 1).split("/")[0];
                groups.put(at + "/" + label, label);
            }
        }
        if (at.length() > 0 && groups.isEmpty() && users.isEmpty()) {
            return false;
        }
        doc.append("<directory>");
        entriesXml(doc, "group", groups);
        entriesXml(doc, "user", users);
        doc.append("</directory>");
        return true;
    }

    /** dn -> cn entries as elements of the type */
    private static void entriesXml(StringBuffer doc, String type, TreeMap entries)
    {
        Iterator i = entries.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            doc.append("<").append(type).append(" dn=\"").append(encode((String) e.getKey()));
            doc.append("\" cn=\"").append(encode((String) e.getValue())).append("\"/>");
        }
    }

    private static XMLElement parse(SMRPPacket pkt)
    {
        if (!pkt.hasBody()) {
            return null;
        }
        try {
            return XMLMessage.parse(pkt.getASCIIBody().toString()).getDocumentRoot();
        } catch (XMLSyntaxException e) {
            return null;
        }
    }

    private static String encode(String s)
    {
        return XMLMessage.encodeCharacterData(s);
    }

    private static String pid(ASCIIString s)
    {
        return (s == null) ? "" : s.toString().trim().toLowerCase();
    }

    private User user(String pid)
    {
        User u = (User) m_users.get(pid);
        if (u == null) {
            u = new User(pid);
            m_users.put(pid, u);
        }
        return u;
    }

    private static class User
    {
        String m_pid;
        /** the connected resources (Sender addresses) */
        Set m_resources = new HashSet();
        /** logged on at least once: listed in the directory */
        boolean m_known;
        String m_state = WatchState.OFF_LINE.getDisplay().toString();
        /** when m_state was entered */
        long m_since = System.currentTimeMillis();
        long m_lastActive;
        boolean m_dnd;
        String m_status = "";
        List m_statuses = new ArrayList();
        /** pids this user allowed to watch it */
        Set m_watchers = new LinkedHashSet();
        /** pids waiting for this user's answer */
        Set m_pending = new LinkedHashSet();
        /** group id -> Cluster; "0" is the root of the watch list */
        Map m_clusters = new HashMap();
        int m_lastCluster;

        User(String pid)
        {
            m_pid = pid;
            for (int i = 0; i < s_statuses.length; i++) {
                m_statuses.add(s_statuses[i]);
            }
            m_clusters.put(s_root, new Cluster(s_root, "Watch List", null));
        }
    }

    private static class Cluster
    {
        String m_id;
        String m_name;
        Cluster m_parent;
        /** pids, in the order they were added */
        List m_members = new ArrayList();
        List m_subs = new ArrayList();

        Cluster(String id, String name, Cluster parent)
        {
            m_id = id;
            m_name = name;
            m_parent = parent;
        }
    }
}
