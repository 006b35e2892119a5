/*
 * Part of the stand-in servers (not the product's own IM server): stands in for the IM server,
 * principal "landavio.im", Service IM/SERVER, that lives inside the stand-in router. It answers
 * HELLO, OPEN, TURN, ADD, NOTE, NEW, PUT, GET and SCRIPT, keeps the calls with their rosters and
 * turns and the uploaded objects in memory (a restart forgets them), and fans OPEN, TURN, ADD,
 * DROP, EVENT and NOTE out to the other parties as IM/CLIENT packets with clear bodies.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import landavio.fast.NameAssertion;
import landavio.im.common.HeaderValue;
import landavio.im.common.IMPacket;
import landavio.im.common.Protocol;
import landavio.im.common.UUID;
import landavio.security.SHA1;
import landavio.stamr.client.NoticeHandler;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.client.ServiceMultiplexer;
import landavio.stamr.common.Resource;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.STAMRDescriptor;
import landavio.stamr.common.Utilities;
import landavio.util.ASCIIString;
import landavio.util.Base64;
import landavio.xml.XMLMessage;

public class IMServer implements RouterService
{
    /** largest piece of an object returned by one GET, as the client uploads it */
    private static final int s_chunk = 10000;

    private KeyStore m_keys;
    private ServiceLink m_link;
    /** collects the packets of one request, sent once the lock is let go */
    private LinkQueue m_queue = new LinkQueue();

    /** call id -> Call, kept after the call empties so its script can still be asked for */
    private Map m_calls = new HashMap();
    /** object id -> Upload */
    private Map m_objects = new HashMap();
    /** pid -> number of connected resources */
    private Map m_online = new HashMap();
    private int m_ids;

    public IMServer(KeyStore keys)
    {
        m_keys = keys;
    }

    public String getPrincipal()
    {
        return Protocol.PRINCIPAL_NAME.toString();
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
                Logger.getLogger("standin").warning("IM server: " + e);
                reply(pkt, Protocol.INTERNAL_SERVER_ERROR, e.toString());
            }
            out = m_queue.take();
        }
        flush(out);
    }

    public void resourceChanged(String principal, String sender, boolean connected)
    {
        List out;
        synchronized (this) {
            String pid = principal.toLowerCase();
            Integer n = (Integer) m_online.get(pid);
            int count = (n == null ? 0 : n.intValue()) + (connected ? 1 : -1);
            if (count > 0) {
                m_online.put(pid, new Integer(count));
            } else {
                m_online.remove(pid);
                leaveAll(pid, Protocol.OFFLINE_CODE);
            }
            out = m_queue.take();
        }
        flush(out);
    }

    private void flush(List out)
    {
        Iterator i = out.iterator();
        while (i.hasNext()) {
            m_link.send((SMRPPacket) i.next());
        }
    }

    private void dispatch(SMRPPacket pkt)
    {
        ASCIIString method = pkt.getHeader(Protocol.METHOD_H);
        ASCIIString sender = pkt.getSender();
        if (method == null || sender == null) {
            return;
        }
        String pid = Utilities.extractPrincipal(sender).toString().toLowerCase();

        // request bodies come encrypted with the key the sender made for landavio.im@ANY
        ASCIIString keyId = pkt.getHeader(Protocol.KEY_ID_H);
        if (keyId != null && pkt.hasBody()) {
            byte[] key = m_keys.getKey(keyId.toString());
            if (key == null || !pkt.decrypt(key)) {
                reply(pkt, Protocol.FORBIDDEN, "body not decrypted");
                return;
            }
        }

        String m = method.toString().toUpperCase();
        if (m.equals("HELLO")) {
            reply(pkt, Protocol.OK, null);
        } else if (m.equals("OPEN")) {
            open(pkt, pid);
        } else if (m.equals("TURN")) {
            turn(pkt, pid);
        } else if (m.equals("ADD")) {
            add(pkt, pid);
        } else if (m.equals("NOTE")) {
            note(pkt, pid);
        } else if (m.equals("NEW")) {
            newObject(pkt, pid);
        } else if (m.equals("PUT")) {
            put(pkt, pid);
        } else if (m.equals("GET")) {
            get(pkt, pid);
        } else if (m.equals("SCRIPT")) {
            script(pkt, pid);
        } else if (m.equals("EVENT")) {
            Call call = findCall(pkt, pid);
            ASCIIString reason = pkt.getHeader(Protocol.IM_REASON_H);
            if (call != null && reason != null) {
                IMPacket evt = toClient(Protocol.EVENT_METHOD, call, pid);
                evt.setHeader(Protocol.IM_REASON_H, reason);
                fanOut(evt, call.m_roster, pid);
            }
        } else if (m.equals("DROP") || m.equals("HOLD")) {
            Call call = findCall(pkt, pid);
            if (call != null) {
                leave(call, pid, m.equals("DROP") ? Protocol.HANGUP_CODE : Protocol.HOLD_CODE);
            }
        } else if (m.equals("BYE")) {
            leaveAll(pid, Protocol.DISCONNECT_CODE);
        } else if (m.equals("ACK") || m.equals("BLOCK")) {
            // one-way; nothing to keep
        } else {
            reply(pkt, Protocol.BAD_METHOD, "unknown method " + method);
        }
    }

    private void open(SMRPPacket pkt, String pid)
    {
        Set roster = pids(new IMPacket(pkt).parseBodyList());
        roster.add(pid);
        if (roster.size() < 2) {
            reply(pkt, Protocol.BAD_REQUEST, "roster names nobody else");
            return;
        }
        Call call = new Call(newId(pid), roster);
        m_calls.put(call.m_id, call);

        IMPacket rsp = response(pkt, Protocol.OK);
        rsp.setCallId(new ASCIIString(call.m_id));
        rsp.setTimestamp(call.m_time);
        send(rsp);

        IMPacket open = toClient(Protocol.OPEN_METHOD, call, null);
        open.formatBodyList(asciiList(roster));
        fanOut(open, roster, pid);
    }

    private void turn(SMRPPacket pkt, String pid)
    {
        Call call = findCall(pkt, pid);
        if (call == null) {
            reply(pkt, Protocol.NOT_FOUND, "no such call");
            return;
        }
        Turn t = new Turn(++call.m_turns, pid, pkt);
        call.m_script.add(t);

        IMPacket rsp = response(pkt, Protocol.OK);
        rsp.setTurnId(t.m_id);
        rsp.setTimestamp(t.m_time);
        send(rsp);

        IMPacket fwd = toClient(Protocol.TURN_METHOD, call, pid);
        fwd.setTurnId(t.m_id);
        fwd.setTimestamp(t.m_time);
        copyContent(pkt, fwd);
        fanOut(fwd, call.m_roster, pid);
    }

    private void add(SMRPPacket pkt, String pid)
    {
        Call call = findCall(pkt, pid);
        if (call == null) {
            reply(pkt, Protocol.NOT_FOUND, "no such call");
            return;
        }
        Set added = pids(new IMPacket(pkt).parseBodyList());
        added.removeAll(call.m_roster);
        Set before = new HashSet(call.m_roster);
        call.m_roster.addAll(added);
        call.m_members.addAll(added);
        long now = System.currentTimeMillis();

        IMPacket rsp = response(pkt, Protocol.OK);
        rsp.setTimestamp(now);
        send(rsp);
        if (added.isEmpty()) {
            return;
        }

        // the parties already in the call hear of the newcomers; the newcomers get the call itself
        IMPacket addPkt = toClient(Protocol.ADD_METHOD, call, pid);
        addPkt.setTimestamp(now);
        addPkt.formatBodyList(asciiList(added));
        fanOut(addPkt, before, pid);

        IMPacket open = toClient(Protocol.OPEN_METHOD, call, null);
        open.setTimestamp(now);
        open.formatBodyList(asciiList(call.m_roster));
        fanOut(open, added, null);
    }

    private void note(SMRPPacket pkt, String pid)
    {
        List fors = pkt.getHeaders(Protocol.IM_FOR_H);
        if (fors == null) {
            reply(pkt, Protocol.BAD_REQUEST, "no IM-For");
            return;
        }
        Set to = pids(fors);
        reply(pkt, Protocol.OK, null);

        // a note has a call id of its own and is its single turn; no call is kept for it
        Call call = new Call(newId(pid), to);
        Turn t = new Turn(++call.m_turns, pid, pkt);

        IMPacket fwd = toClient(Protocol.NOTE_METHOD, call, pid);
        fwd.setTurnId(t.m_id);
        fwd.setTimestamp(t.m_time);
        copyContent(pkt, fwd);
        fanOut(fwd, to, null);
    }

    /** NEW: an object id for an attachment, and a key that the parties of the call may fetch */
    private void newObject(SMRPPacket pkt, String pid)
    {
        Set allowed;
        if (pkt.getHeader(Protocol.IM_CALL_ID_H) != null) {
            Call call = findCall(pkt, pid);
            if (call == null) {
                reply(pkt, Protocol.NOT_FOUND, "no such call");
                return;
            }
            allowed = new HashSet(call.m_roster);
        } else {
            List fors = pkt.getHeaders(Protocol.IM_FOR_H);
            if (fors == null) {
                reply(pkt, Protocol.BAD_REQUEST, "neither IM-Call-Id nor IM-For");
                return;
            }
            allowed = pids(fors);
            allowed.add(pid);
        }

        String[] principals = new String[allowed.size()];
        Iterator i = allowed.iterator();
        for (int n = 0; i.hasNext(); n++) {
            principals[n] = i.next() + "@ANY";
        }
        Upload obj = new Upload(pid, allowed, m_keys.generateKey(principals));
        String objid = newId(pid);
        m_objects.put(objid, obj);

        IMPacket rsp = response(pkt, Protocol.OK);
        rsp.setHeader(Protocol.KEY_ID_H, new ASCIIString(obj.m_keyId));
        rsp.setBody(new ASCIIString(objid).getBytes());
        send(rsp);
    }

    /** PUT: one numbered piece of an object's encrypted bytes, in order */
    private void put(SMRPPacket pkt, String pid)
    {
        ASCIIString cid = pkt.getHeader(Protocol.CONTENT_ID_H);
        if (cid == null) {
            reply(pkt, Protocol.BAD_REQUEST, "no Content-ID");
            return;
        }
        HeaderValue hv = new HeaderValue(cid);
        Upload obj = (Upload) m_objects.get(hv.getPrimary().toString());
        if (obj == null) {
            reply(pkt, Protocol.NOT_FOUND, "no such object");
            return;
        }
        if (!obj.m_owner.equals(pid) || obj.m_complete) {
            reply(pkt, Protocol.FORBIDDEN, "object not open for writing");
            return;
        }
        int number = IMPacket.parseInt(hv.getParameter(Protocol.NUMBER_P));
        if (number != obj.m_pieces + 1) {
            reply(pkt, Protocol.PRECONDITION_FAILED, "expected piece " + (obj.m_pieces + 1));
            return;
        }
        if (pkt.hasBody()) {
            byte[] body = pkt.getBody();
            obj.m_data.write(body, 0, body.length);
        }
        obj.m_pieces = number;
        obj.m_complete = (hv.getParameter(Protocol.TOTAL_P) != null);
        reply(pkt, Protocol.OK, null);
    }

    /** GET: the stored bytes of an object from "Content-Range: bytes N-" on */
    private void get(SMRPPacket pkt, String pid)
    {
        ASCIIString cid = pkt.getHeader(Protocol.CONTENT_ID_H);
        Upload obj = (cid == null) ? null : (Upload) m_objects.get(new HeaderValue(cid).getPrimary().toString());
        if (obj == null) {
            reply(pkt, Protocol.NOT_FOUND, "no such object");
            return;
        }
        if (!obj.m_allowed.contains(pid)) {
            reply(pkt, Protocol.FORBIDDEN, "not a party of this object");
            return;
        }
        byte[] data = obj.m_data.toByteArray();
        int first = 0;
        ASCIIString range = pkt.getHeader(Protocol.CONTENT_RANGE_H);
        if (range != null) {
            int sp = range.indexOf(' ');
            first = IMPacket.parseInt(range.substring(sp + 1));
        }
        if (first >= data.length) {
            reply(pkt, Protocol.OUT_OF_RANGE, "nothing from byte " + first);
            return;
        }
        int len = Math.min(s_chunk, data.length - first);
        byte[] part = new byte[len];
        System.arraycopy(data, first, part, 0, len);

        IMPacket rsp = response(pkt, Protocol.OK);
        rsp.setHeader(Protocol.CONTENT_RANGE_H,
                      new ASCIIString(first + "-" + (first + len - 1) + "/" + data.length));
        rsp.setBody(part);
        send(rsp);
    }

    /**
     * SCRIPT: the calls named by the IM-Call-Id headers as XML, each "id" or
     * "id;first=..;last=.." for the turns of a region. Attachments and other non-text turns appear
     * by the hash of their body, so both signers and checkers get the same bytes.
     */
    private void script(SMRPPacket pkt, String pid)
    {
        List ids = pkt.getHeaders(Protocol.IM_CALL_ID_H);
        StringBuffer doc = new StringBuffer("<Script>");
        boolean found = false;
        for (int i = 0; ids != null && i < ids.size(); i++) {
            HeaderValue hv = new HeaderValue((ASCIIString) ids.get(i));
            Call call = (Call) m_calls.get(hv.getPrimary().toString());
            if (call == null || !call.m_members.contains(pid)) {
                continue;
            }
            found = true;
            ASCIIString f = hv.getParameter(Protocol.FIRST_P);
            ASCIIString l = hv.getParameter(Protocol.LAST_P);
            int first = (f == null) ? 1 : IMPacket.parseInt(f);
            int last = (l == null) ? call.m_turns : IMPacket.parseInt(l);

            doc.append("<Call id=\"").append(XMLMessage.encodeCharacterData(call.m_id));
            doc.append("\" first=\"").append(first).append("\" last=\"").append(last).append("\">");
            Iterator t = call.m_script.iterator();
            while (t.hasNext()) {
                Turn turn = (Turn) t.next();
                if (turn.m_id >= first && turn.m_id <= last) {
                    turn.appendXml(doc);
                }
            }
            doc.append("</Call>");
        }
        doc.append("</Script>");
        if (!found) {
            reply(pkt, Protocol.NOT_FOUND, "no such call");
            return;
        }
        IMPacket rsp = response(pkt, Protocol.OK);
        rsp.setHeader(Protocol.CONTENT_TYPE_H, new ASCIIString("text/xml"));
        rsp.setBody(new ASCIIString(doc.toString()).getBytes());
        send(rsp);
    }

    /** a party leaves a call; the others get DROP with the reason */
    private void leave(Call call, String pid, int reason)
    {
        if (!call.m_roster.remove(pid)) {
            return;
        }
        IMPacket drop = toClient(Protocol.DROP_METHOD, call, pid);
        drop.setReason(reason);
        fanOut(drop, call.m_roster, pid);
    }

    private void leaveAll(String pid, int reason)
    {
        Iterator i = m_calls.values().iterator();
        while (i.hasNext()) {
            leave((Call) i.next(), pid, reason);
        }
    }

    /** the call of the IM-Call-Id header when pid is on its roster, else null */
    private Call findCall(SMRPPacket pkt, String pid)
    {
        ASCIIString id = pkt.getHeader(Protocol.IM_CALL_ID_H);
        Call call = (id == null) ? null : (Call) m_calls.get(id.toString());
        return (call != null && call.m_roster.contains(pid)) ? call : null;
    }

    /** an IM/CLIENT packet of a call, from pid when it is not null; never with a Status */
    private IMPacket toClient(ASCIIString method, Call call, String from)
    {
        IMPacket out = IMPacket.newRequest(Protocol.IM_CLIENT, method);
        out.newSequence();
        out.setCallId(new ASCIIString(call.m_id));
        out.setTimestamp(System.currentTimeMillis());
        if (from != null) {
            out.setFrom(new ASCIIString(from));
        }
        return out;
    }

    /** sends a copy of the packet to every pid but the one left out */
    private void fanOut(IMPacket pkt, Set to, String leaveOut)
    {
        Iterator i = to.iterator();
        while (i.hasNext()) {
            String pid = (String) i.next();
            if (!pid.equals(leaveOut) && m_online.containsKey(pid)) {
                pkt.setHeader(Protocol.TO_H, new ASCIIString(pid));
                send(pkt);
            }
        }
    }

    private static void copyContent(SMRPPacket from, IMPacket to)
    {
        ASCIIString v = from.getHeader(Protocol.CONTENT_TYPE_H);
        if (v != null) {
            to.setHeader(Protocol.CONTENT_TYPE_H, v);
        }
        v = from.getHeader(Protocol.CONTENT_DISPOSITION_H);
        if (v != null) {
            to.setHeader(Protocol.CONTENT_DISPOSITION_H, v);
        }
        if (from.hasBody()) {
            to.setBody(from.getBody());
        }
    }

    private IMPacket response(SMRPPacket req, int code)
    {
        return new IMPacket(req).newResponse(code, null);
    }

    private void reply(SMRPPacket req, int code, String reason)
    {
        send(new IMPacket(req).newResponse(code, reason));
    }

    private void send(IMPacket pkt)
    {
        try {
            pkt.send(m_queue);
        } catch (Exception e) {
            // LinkQueue.send only keeps the packet
        }
    }

    /** a call id or object id, "<host>.<uid>.<n>@<domain of pid>" */
    private String newId(String pid)
    {
        int at = pid.indexOf('@');
        String domain = (at == -1) ? "im" : pid.substring(at + 1);
        return new UUID(new ASCIIString(domain), ++m_ids).format().toString();
    }

    /** lower-cased pid Strings of a list of ASCIIStrings */
    private static Set pids(List list)
    {
        Set set = new LinkedHashSet();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            String pid = i.next().toString().trim().toLowerCase();
            if (pid.length() > 0) {
                set.add(pid);
            }
        }
        return set;
    }

    private static List asciiList(Set pids)
    {
        List list = new ArrayList();
        Iterator i = pids.iterator();
        while (i.hasNext()) {
            list.add(new ASCIIString((String) i.next()));
        }
        return list;
    }

    private static class Call
    {
        String m_id;
        /** the pids in the call now */
        Set m_roster;
        /** every pid that was ever in the call, who may ask for its script */
        Set m_members;
        long m_time = System.currentTimeMillis();
        int m_turns;
        List m_script = new LinkedList();

        Call(String id, Set roster)
        {
            m_id = id;
            m_roster = roster;
            m_members = new HashSet(roster);
        }
    }

    private static class Turn
    {
        int m_id;
        String m_from;
        long m_time = System.currentTimeMillis();
        String m_type;
        byte[] m_body;

        Turn(int id, String from, SMRPPacket pkt)
        {
            m_id = id;
            m_from = from;
            ASCIIString type = pkt.getHeader(Protocol.CONTENT_TYPE_H);
            m_type = (type == null) ? "text/plain" : type.toString();
            m_body = pkt.hasBody() ? pkt.getBody() : new byte[0];
        }

        void appendXml(StringBuffer doc)
        {
            doc.append("<Turn id=\"").append(m_id);
            doc.append("\" from=\"").append(XMLMessage.encodeCharacterData(m_from));
            doc.append("\" time=\"").append(m_time);
            doc.append("\" type=\"").append(XMLMessage.encodeCharacterData(m_type)).append("\"");
            if (m_type.startsWith("text/")) {
                // the bytes go through as ISO-8859-1 characters, as the client reads them back
                doc.append(">").append(XMLMessage.encodeCharacterData(new ASCIIString(m_body).toString()));
                doc.append("</Turn>");
            } else {
                doc.append(" hash=\"").append(Base64.encode(SHA1.hash(m_body))).append("\"/>");
            }
        }
    }

    private static class Upload
    {
        String m_owner;
        Set m_allowed;
        String m_keyId;
        ByteArrayOutputStream m_data = new ByteArrayOutputStream();
        int m_pieces;
        boolean m_complete;

        Upload(String owner, Set allowed, String keyId)
        {
            m_owner = owner;
            m_allowed = allowed;
            m_keyId = keyId;
        }
    }

    /**
     * Lets IMPacket.send hand over its packet: the packets of one request are kept here and go
     * out through the link after the server's lock is let go. Only send is used.
     */
    private static class LinkQueue implements STAMRClient
    {
        private List m_packets = new LinkedList();

        List take()
        {
            List out = m_packets;
            m_packets = new LinkedList();
            return out;
        }

        public void send(SMRPPacket msg)
        {
            // fan-out reuses one packet with another To, so each gets its own copy
            m_packets.add(msg.copy());
        }

        public void logon(NameAssertion assertion) { throw new UnsupportedOperationException(); }
        public void logoff() { throw new UnsupportedOperationException(); }
        public void open() throws IOException { throw new UnsupportedOperationException(); }
        public void addAlias(String alias) { throw new UnsupportedOperationException(); }
        public void dropAlias(String alias) { throw new UnsupportedOperationException(); }
        public STAMRDescriptor getDescriptor() { throw new UnsupportedOperationException(); }
        public String getDomainName() { throw new UnsupportedOperationException(); }
        public String getProtocol() { throw new UnsupportedOperationException(); }
        public Resource getResource() { throw new UnsupportedOperationException(); }
        public ServiceMultiplexer getMultiplexer() { throw new UnsupportedOperationException(); }
        public void init(String id, STAMRDescriptor desc, Logger log) { throw new UnsupportedOperationException(); }
        public String getPrincipalId() { throw new UnsupportedOperationException(); }
        public void setNoticeHandler(NoticeHandler handler) { throw new UnsupportedOperationException(); }
        public void notifyAboutError(ASCIIString aString) { throw new UnsupportedOperationException(); }
        public boolean testConnection(STAMRDescriptor desc) { throw new UnsupportedOperationException(); }
        public String getID() { throw new UnsupportedOperationException(); }
    }
}
