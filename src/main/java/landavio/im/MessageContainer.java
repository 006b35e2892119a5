/*
 * Tracks one conversation from this client's side: a fixed set of principal IDs with its key, and,
 * once an Open succeeds or the server binds it, a call ID, server, roster and start time. Outgoing
 * Turns first go through openCall if unbound, then each is sent on its own TurnSender thread,
 * which reports the ack or error to the ContainerHandler. Incoming turns, activity, hangups and
 * invites arrive through the deliver methods. State is guarded by the container's monitor, and
 * unbindCall clears the call fields and cancels pending senders. Signature turns are gathered into
 * SignatureBlocks built over the turns recorded since the last invite or unbind.
 */
package landavio.im;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import landavio.im.common.Protocol;
import landavio.util.ASCIIString;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * Corresponds to an IM Manager container, or session implementor.
 *
 * From a client standpoint, this represents a conversation at a certain
 * level of abstraction.  A MessageContainer has a fixed collection of
 * principals (PIDs) who are currently participating in a conversation.
 * A MessageContainer may or may not currently be bound to a call.  If
 * it is not bound, the conversation has not yet come into existence in
 * the IM Server.  Once bound, the MessageContainer exchanges Turns
 * with the IM Server.
 */

public class MessageContainer
{
   private SigIMClient m_client;
   private ContainerManager m_cm;

   private RequestManager m_rm;
   /**
    * Principals this container was created for; bindCall copies it into the roster, and invite or
    * deliverInvite add to it, recomputing m_fixedkey through the ContainerManager.
    */
   private Set m_fixed;
   /**
    * Key for m_fixed, kept in step with the ContainerManager through setFixed whenever the set
    * grows.
    */
   private ASCIIString m_fixedkey;
   private ContainerHandler m_handler;
   private Object m_ctx;

   private ASCIIString m_server;
   /**
    * Non-null exactly while bound; most public methods branch on it.
    */
   private ASCIIString m_callid;
   /**
    * Every call ID this container has been bound to, in order; unbindCall leaves it intact and
    * getScript sends all of them.
    */
   private List        m_lastids;
   private long        m_time;   
   private Set         m_roster;
   /**
    * TurnSenders still in flight, so unbindCall can cancel them; null while unbound.
    */
   private Set         m_threads;

   /**
    * Turns since the last invite or unbind, the window prepareToSign signs over.
    */
   private List        m_signTurns;
   /**
    * Every acked or delivered turn across calls, searched by getSignedRegion.
    */
   private List        m_allTurns;
   /**
    * Every SignatureBlock made by prepareToSign or by a received signature request.
    */
   private List        m_signBlocks;

   MessageContainer(SigIMClient client, Set pids, ASCIIString fixedkey)
   {
      m_client = client;
      m_cm = m_client.getContainerManager();
      m_rm = m_client.getRequestManager();
      // The pids set is stored as given, and later invites add to it; the call ID starts null, so
      // a new container is unbound.
      m_fixed = pids;
      m_fixedkey = fixedkey;

      m_lastids = new LinkedList();
      m_signTurns = new LinkedList();
      m_allTurns = new LinkedList();
      m_signBlocks = new LinkedList();
   }

   /**
    * Gets the parent client.
    *
    * @return a SigIMClient
    */
   SigIMClient getClient()
   {
      return m_client;
   }

   /**
    * Gets the key.
    *
    * @return the key
    */
   synchronized ASCIIString getFixedKey()
   {
      return m_fixedkey;
   }

   /**
    * Determines whether this container is bound to an IM call.
    *
    * @return true if bound; false otherwise
    */
   public synchronized boolean isBound()
   {
      return (m_callid != null);
   }

   /**
    * Gets the call ID.
    *
    * @return the call ID; null if unbound
    */
   public synchronized ASCIIString getCallId()
   {
      return m_callid;
   }

   /**
    * Accesses the server binding.
    *
    * @return null if unbound
    */
   synchronized ASCIIString getServer()
   {
      return m_server;
   }

   /**
    * Gets the start time.
    */
   public synchronized long getStartTime()
   {
      // While unbound there is no server timestamp, so the current clock time is returned.
      return (m_callid == null)? System.currentTimeMillis() : m_time;
   }

   /**
    * Gets the names of the principals other than this client.
    */
   public synchronized String[] getPrincipals()
   {
      // Uses the live roster while bound, otherwise the fixed set. The array is one shorter than
      // the set, so this client's own pid must be a member; e.g. {me, a, b} gives ["a", "b"].
      Set roster = (m_roster == null)? m_fixed : m_roster;
      ASCIIString mypid = m_client.getMyPid();

      String[] names = new String[roster.size() - 1];
      int j = 0;
      Iterator i = roster.iterator();
      while (i.hasNext()) {
         ASCIIString pid = (ASCIIString) i.next();
         if (!pid.equals(mypid)) {
            names[j++] = pid.toString();
         }
      }

      return names;
   }

   /**
    * Determines whether this container represents a chat room.
    */
   public synchronized boolean isChat()
   {
      Set roster = (m_roster == null)? m_fixed : m_roster;

      // Counts include this client, so two members is a one-to-one conversation and three or more
      // a chat.
      return (roster.size() > 2);
   }

   /**
    * Sets the container handler and context.
    *
    * @param handler
    * @param ctx
    */   
   public synchronized void resetHandler(
      ContainerHandler handler, Object ctx
   )
   {
      m_handler = handler;
      m_ctx = ctx;
   }

   public synchronized ContainerHandler getContainerHandler()
   {
      return m_handler;
   }

   public synchronized Object getContext()
   {
      return m_ctx;
   }

   /**
    * Sends an Open request for this container.  If successful,
    * binds to the call corresponding to the container.
    *
    * @exception CommunicationException
    */
   synchronized void openCall()
      throws CommunicationException
   {
      m_client.getLogger().log(Level.FINEST, "opening a call");
      Iterator i = m_fixed.iterator();
      while (i.hasNext()) {
         m_client.getLogger().log(
            Level.FINEST, "pid {0}", (ASCIIString) i.next()
         );
      }

      // The server is read once, so the binding records the same server the Open went to.
      ASCIIString server = m_client.getBoundServer();

      Request req = m_rm.newRequest(server, Protocol.OPEN_METHOD);
      req.formatBodyList(m_fixed);
      req.encrypt(m_client.getSessionKey());

      try {
         // Waits up to 6000 ms. A non-OK code or timeout is reported through reportException
         // rather than thrown, so callers must check m_callid afterwards, as sendMessage does.
         Response rsp = req.sendSynch(6000);
         if (rsp.getCode() == Protocol.OK) {
            ASCIIString callid = rsp.getCallId();
            long time = rsp.getTimestamp();
            bindCall(server, callid, time);
         }
         else {
            m_client.reportException(Protocol.OPEN_METHOD,rsp.getCode());
         }
      }
      catch (TimedOutException e) {
         m_client.reportException(Protocol.OPEN_METHOD,Protocol.TIMED_OUT);
      }

      return;
   }

   /**
    * Binds to a call.
    *
    * @param server
    * @param callid
    * @param time
    */
   synchronized void bindCall(
      ASCIIString server, ASCIIString callid, long time
   )
   {
      m_server = server;
      m_callid = callid;
      m_lastids.add(callid);
      m_time = time;

      // The roster starts as a copy so hangups can shrink it without touching m_fixed.
      m_roster = new HashSet(m_fixed);

      m_threads = new HashSet();

      m_cm.bindContainer(this, callid);
   }

   /**
    * Sends a Turn to the other principals in the conversation.
    *
    * @param t
    * @exception CommunicationException
    */
   public synchronized void sendMessage(Turn t)
      throws CommunicationException
   {
      t.setSender(m_client.getMyPid());

      // An unbound container opens the call synchronously under the container lock; openCall does
      // not throw on refusal, hence the second check.
      if (m_callid == null) {
         openCall();
         if (m_callid == null) {
            throw new CommunicationException("open request failed");
         }
      }

      TurnSender ts = new TurnSender(t);
      // Recorded so unbindCall can cancel it; the send runs on a new thread so this method returns
      // without waiting up to 30 seconds for the ack.
      m_threads.add(ts);

      new Thread(ts).start();
   }

   /**
    * Sends one Turn on its own thread. Its CancelObject guards the loading and sending step and is
    * the object Request.sendSynch waits on, so cancel, taking the same lock, is seen before the
    * send starts and after the wait.
    */
   private class TurnSender implements Runnable
   {
      private Turn m_turn;
      private CancelObject m_cobj;

      TurnSender(Turn t)
      {
         m_turn = t;
         m_cobj = new CancelObject();
      }

      void cancel()
      {
         synchronized(m_cobj) {
            m_cobj.cancel();
         }
      }

      public void run()
      {
         try {
            ASCIIString callid;
            int code;
            Response rsp = null;
            // A cancelled sender quits before building any request; the wait inside sendSynch
            // releases this lock, so cancel can run meanwhile.
            synchronized(m_cobj) {
               if (m_cobj.isCancelled()) {
                  return;
               }

               // The call ID is read once so both requests and bindResponse use the same value.
               callid = m_callid;

               Request req = m_rm.newRequest(m_server, Protocol.TURN_METHOD);
               req.setCallId(callid);

               Request nrq = m_rm.newRequest(m_server, Protocol.NEW_METHOD);
               nrq.setCallId(callid);

               // The New request is handed to Turn.load; a non-OK code from it skips the Turn send
               // and is reported as an error below.
               code = m_turn.load(m_client,m_server,nrq,m_cobj);
               if (code == Protocol.OK) {
                  m_turn.format(req);
                  req.encrypt(m_client.getSessionKey());
                  // Waits up to 30000 ms; a cancel surfaces as InterruptedException, caught below
                  // with no callback, so a cancelled turn reports nothing.
                  rsp = req.sendSynch(m_cobj, 30000);
                  code = rsp.getCode();
               }
            }

            // Lists and handler callbacks are touched only under the container lock, taken here
            // after the m_cobj lock is released.
            synchronized(MessageContainer.this) {
               // Acked turns join both lists before the handler hears of them, so prepareToSign
               // and getSignedRegion already see them.
               if (code == Protocol.OK) {
                  m_signTurns.add(m_turn);
                  m_allTurns.add(m_turn);
                  m_turn.bindResponse(rsp, callid);
                  m_handler.receivedAck(MessageContainer.this, m_turn);
               }
               else {
                  m_handler.receivedError(MessageContainer.this,m_turn,code);
               }

               // The set is null once the call has been unbound.
               if (m_threads != null) {
                  m_threads.remove(this);
               }
            }
         }
         catch (InterruptedException e) {
         }
         catch (CommunicationException e) {
            synchronized(MessageContainer.this) {
               m_client.getLogger().log(
                  Level.WARNING, "while sending a turn", e
               );
               // Communication failures reach the handler as SERVICE_UNAVAILABLE.
               m_handler.receivedError(MessageContainer.this,m_turn,Protocol.SERVICE_UNAVAILABLE);
               m_threads.remove(this);
            }
         }
         catch (Exception e) {
            synchronized(MessageContainer.this) {
               m_client.getLogger().log(
                  Level.WARNING, "while sending a turn", e
               );
               // Handler and sender set are checked for null since closeContainer and unbindCall
               // clear them.
               if (m_handler != null) {
                  m_handler.receivedError(MessageContainer.this,m_turn,Protocol.SERVICE_UNAVAILABLE);
               }
               if (m_threads != null) {
                  m_threads.remove(this);
               }
            }
         }
      }
   }

   /**
    * Delivers a received Turn.
    *
    * @param t
    */
   synchronized void deliverTurn(Turn t)
   {
      boolean delay = false;
      if (t.isSignature()) {
         // A signature request is shown to the handler later by the thread handleSignatureTurn
         // starts, so delay suppresses the immediate receivedTurn.
         delay = handleSignatureTurn(t);
      }

      if (m_handler == null) {
         // With no handler yet, the service handler is told of the container; if still none is
         // set, the turn is neither recorded nor shown.
         m_client.getServiceHandler().newContainer(this);
      }

      if (m_handler != null) {
         m_signTurns.add(t);
         m_allTurns.add(t);
         if (!delay) {
            m_handler.receivedTurn(this,t);
         }
      }
   }

   /**
    * Transmits activity indication to the conversation being
    * bound.
    *
    * @param reason
    * @exception CommunicationException
    */
   public synchronized void reportActivity(int reason)
      throws CommunicationException
   {
      // Does nothing while unbound; OneWay.send logs and drops its own failures.
      if (m_callid == null) {
         return;
      }

      OneWay req = m_rm.newOneWay(m_server, Protocol.EVENT_METHOD);
      req.setCallId(m_callid);
      req.setReason(reason);
      req.send();
   }

   synchronized void deliverActivity(ASCIIString pid, long time, int reason)
   {
      if (m_callid == null || m_handler == null) {
         return;
      }

      m_handler.receivedActivity(this, pid.toString(), time, reason);
   }

   /**
    * Gracefully departs the conversation.
    *
    * @exception CommunicationException
    */
   public synchronized void hangup()
      throws CommunicationException
   {
      // Reason 3 makes closeContainer send a Drop.
      closeContainer(3);
   }

   /**
    * Places the conversation on hold.
    *
    * @exception CommunicationException
    */
   public synchronized void hold()
      throws CommunicationException
   {
      // Any reason other than 3 makes closeContainer send a Hold.
      closeContainer(6);
   }

   /**
    * Rips down the session with the given reason code.
    *
    * @param reason
    */
   synchronized void closeContainer(int reason)
   {
      // Unregistered first, bound or not.
      m_cm.dropContainer(this);

      if (m_callid != null) {
         ASCIIString method = (reason == 3)?
            Protocol.DROP_METHOD : Protocol.HOLD_METHOD;
         OneWay req = m_rm.newOneWay(m_server, method);
         req.setCallId(m_callid);
         req.send();

         unbindCall();
      }

      // Clears the fixed set, key, handler and context; later deliveries find no handler.
      m_fixed = null;
      m_fixedkey = null;
      m_handler = null;
      m_ctx = null;
   }

   /**
    * Delivers a notification that a principal departed the call.
    *
    * @param pid
    * @param time
    * @param reason
    */
   synchronized void deliverHangup(ASCIIString pid, long time, int reason)
   {
      if (m_callid == null) {
         return;
      }

      // Each signature block is told of the departure before the roster shrinks.
      Iterator i = m_signBlocks.iterator();
      while (i.hasNext()) {
         SignatureBlock sb = (SignatureBlock) i.next();
         sb.principalDropped(pid);
      }

      m_roster.remove(pid);
      // Fewer than two members means this client is alone; e.g. roster {me, a} after a leaves is
      // {me}, so the call is unregistered and unbound.
      if (m_roster.size() < 2) {
         m_cm.unbindContainer(this, m_callid);
         unbindCall();
      }

      // The handler is told even when the departure just unbound the call.
      if (m_handler != null) {
         m_handler.receivedExit(this, pid.toString(), time, reason);
      }
   }

   /**
    * Drops call binding.
    */
   synchronized void unbindCall()
   {
      // Clears the signing window but keeps m_allTurns and m_lastids, so earlier calls stay
      // reachable for getSignedRegion and getScript.
      m_callid = null;
      m_time = 0;
      m_roster = null;
      m_signTurns.clear();

      // Senders remove themselves only under this same lock, so iterating here is not disturbed;
      // they find m_threads null afterwards.
      Iterator i = m_threads.iterator();
      while (i.hasNext()) {
         TurnSender ts = (TurnSender) i.next();
         ts.cancel();
      }
      m_threads = null;
   }

   synchronized void deliverPickup()
   {
      unbindCall();
      if (m_handler != null) {
      }
   }

   public synchronized long invite(String[] pids)
      throws CommunicationException
   {
      // Result: the server timestamp while bound, the clock time while unbound, 0 when the Add is
      // refused or times out.
      long time = 0;

      Set clean = m_cm.cleansePids(pids);

      if (m_callid != null) {
         // Only pids not already present are sent; if none remain, IllegalArgumentException.
         clean.removeAll(m_roster);
         if (clean.isEmpty()) {
            throw new IllegalArgumentException();
         }

         Request req = m_rm.newRequest(m_server, Protocol.ADD_METHOD);
         req.setCallId(m_callid);
         req.formatBodyList(clean);
         req.encrypt(m_client.getSessionKey());

         try {
            Response rsp = req.sendSynch(6000);
            if (rsp.getCode() != Protocol.OK) {
               m_client.reportException(Protocol.ADD_METHOD,rsp.getCode());
               return time;
            }
            // The roster grows only after OK, and the signing window restarts since membership
            // changed.
            m_roster.addAll(clean);
            time = rsp.getTimestamp();
            m_signTurns.clear();
         }
         catch (TimedOutException e) {
            m_client.reportException(Protocol.ADD_METHOD,Protocol.TIMED_OUT);
            return time;
         }
      }
      else {
         time = System.currentTimeMillis();
      }

      // addAll is true only if some pid was new, so the key is recomputed and re-registered under
      // the old key only then; while unbound this is all invite does, so the pids go into the next
      // Open.
      if (m_fixed.addAll(clean)) {
         ASCIIString newfixed = m_cm.computeFixedKey(m_fixed);
         m_cm.setFixed(this, m_fixedkey, newfixed);
         m_fixedkey = newfixed;
      }

      return time;
   }

   synchronized void deliverInvite(List pids, long time)
   {
      // The signing window restarts on any invite, even when no pid is new; m_roster must be
      // non-null here.
      m_signTurns.clear();
      Iterator i = pids.iterator();
      while (i.hasNext()) {
         ASCIIString pid = (ASCIIString) i.next();
         if (m_roster.add(pid)) {
            m_fixed.add(pid);
            if (m_handler != null) {
               m_handler.receivedEntry(this, pid.toString(), time);
            }
         }
      }

      // Unlike invite, the key is recomputed whether or not the set changed.
      ASCIIString newfixed = m_cm.computeFixedKey(m_fixed);
      m_cm.setFixed(this, m_fixedkey, newfixed);
      m_fixedkey = newfixed;
   }

   public synchronized void getScript()
      throws CommunicationException
   {
      Request req = m_rm.newRequest(m_server, Protocol.SCRIPT_METHOD);
      // One call-ID header per call ever bound, oldest first.
      Iterator i = m_lastids.iterator();
      while (i.hasNext()) {
         ASCIIString callid = (ASCIIString) i.next();
         req.addHeader(Protocol.IM_CALL_ID_H, callid);
      }

      try {
         // A non-OK code throws, while a timeout is only reported; the response body is not read
         // here.
         Response rsp = req.sendSynch(30000);
         if (rsp.getCode() != Protocol.OK) {
            throw new CommunicationException(
               "script request failed: "+Protocol.getPhrase(rsp.getCode())
            );
         }
      }
      catch (TimedOutException e) {
         m_client.reportException(Protocol.SCRIPT_METHOD,Protocol.TIMED_OUT);
      }
   }

   public synchronized SignatureBlock prepareToSign()
   {
      // Null when unbound or when no turn has arrived since the last invite or unbind.
      if (m_callid == null || m_signTurns.isEmpty()) {
         return null;
      }

      Turn[] region = new Turn[m_signTurns.size()];
      m_signTurns.toArray(region);

      // Gets a snapshot array of the window plus the roster.
      SignatureBlock sb = new SignatureBlock(
         m_client, this, region, m_roster
      );
      // Registered so signed or declined replies and hangups reach it.
      m_signBlocks.add(sb);

      return sb;
   }

   /**
    * True only for a "request" turn, which the new thread then hands to the handler after
    * loadTurn; getContainerHandler takes the container lock, so that thread waits until
    * deliverTurn returns.
    */
   private boolean handleSignatureTurn(Turn t)
   {
      String stype = t.getSubType();
      if (stype.equals("request")) {
         final SignatureBlock sb = new SignatureBlock(m_client, this);
         m_signBlocks.add(sb);

         final Turn t2 = t;
         Thread thr = new Thread() {
            public void run()
            {
               sb.loadTurn(t2);
               ContainerHandler handler = getContainerHandler();
               if (handler != null) {
                  handler.receivedTurn(MessageContainer.this, t2);
               }
            }
         };
         thr.start();
         return true;
      }
      else {
         // Other subtypes carry an XML body whose Turn element's id names the signed turn; bad
         // XML, a missing element or a non-numeric id is logged and the turn is delivered anyway.
         String body = null;

         XMLElement bodyRoot = null;
         int tid = 0;
         try {
            body = t.getText();
            bodyRoot = XMLMessage.parse(body).getDocumentRoot();
            XMLElement turnElem = bodyRoot.getChild("Turn");
            if (turnElem == null) {
               m_client.getLogger().log(Level.WARNING, "bad signature body");
               return false;
            }
            tid = Integer.parseInt(turnElem.getAttribute("id"));
         }
         catch (XMLSyntaxException e) {
            m_client.getLogger().log(Level.WARNING, "bad signature body");
            return false;
         }
         catch (NumberFormatException e) {
            m_client.getLogger().log(Level.WARNING, "bad signature body");
            return false;
         }

         SignatureBlock fsb = null;
         // Matches on turn ID and call ID together.
         Iterator i = m_signBlocks.iterator();
         while (i.hasNext()) {
            SignatureBlock sb = (SignatureBlock) i.next();
            Turn sbt = sb.getTurn();
            if (sbt != null && tid == sbt.getTurnId() &&
                t.getCallId().equals(sbt.getCallId())) {
               fsb = sb;
               break;
            }
         }

         ASCIIString pid = new ASCIIString(t.getSender());
         if (fsb != null) {
            // "signed" passes the parsed body; any other subtype counts as a decline, and an
            // unmatched reply is ignored.
            if (stype.equals("signed")) {
               fsb.processSigned(pid, bodyRoot);
            }
            else {
               fsb.processDeclined(pid);
            }
         }

         return false;
      }
   }

   public synchronized SignatureBlock getSignatureBlock(Turn t)
   {
      if (!t.isSignature()) {
         return null;
      }

      String stype = t.getSubType();

      int turnId;
      ASCIIString callid = t.getCallId();

      // A request is keyed by its own turn ID; other subtypes take the ID from the body, as
      // handleSignatureTurn does.
      if (stype.equals("request")) {
         turnId = t.getTurnId();
      }
      else {
         String body = null;

         XMLElement bodyRoot = null;
         try {
            body = t.getText();
            bodyRoot = XMLMessage.parse(body).getDocumentRoot();
            XMLElement turnElem = bodyRoot.getChild("Turn");
            if (turnElem == null) {
               m_client.getLogger().log(Level.WARNING, "bad signature body");
               return null;
            }
            turnId = Integer.parseInt(
               bodyRoot.getChild("Turn").getAttribute("id")
            );
         }
         catch (XMLSyntaxException e) {
            m_client.getLogger().log(Level.WARNING, "bad signature body");
            return null;
         }
         catch (NumberFormatException e) {
            m_client.getLogger().log(Level.WARNING, "bad signature body");
            return null;
         }
      }

      SignatureBlock fsb = null;
      Iterator i = m_signBlocks.iterator();
      while (i.hasNext()) {
         SignatureBlock sb = (SignatureBlock) i.next();
         Turn sbt = sb.getTurn();
         if (sbt != null && turnId == sbt.getTurnId() &&
             callid.equals(sbt.getCallId())) {
            fsb = sb;
            break;
         }
      }

      // Null when no block matches.
      return fsb;
   }

   /**
    * Collects turns of the given call with IDs in [ftid, ltid] in list order and returns them only
    * if the first is ftid and the last is ltid; e.g. IDs 4, 5, 7 for 4..7 pass, while 5, 6, 7
    * gives null. Turns without a call ID are skipped.
    */
   synchronized Turn[] getSignedRegion(ASCIIString callid, int ftid, int ltid)
   {
      LinkedList region = new LinkedList();

      Iterator i = m_allTurns.iterator();
      while (i.hasNext()) {
         Turn t = (Turn) i.next();
         ASCIIString cid = t.getCallId();
         if (cid != null && cid.equals(callid)) {
            if (t.getTurnId() >= ftid && t.getTurnId() <= ltid) {
               region.add(t);
            }
         }
      }

      if (region.isEmpty()
       || ((Turn)region.getFirst()).getTurnId() != ftid
       || ((Turn)region.getLast()).getTurnId() != ltid) {
         return null;
      }

      Turn[] turns = new Turn[region.size()];
      region.toArray(turns);

      return turns;
   }
}
