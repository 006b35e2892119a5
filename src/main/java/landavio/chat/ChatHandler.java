/*
 * Receives container callbacks for incoming turns, acknowledgements, errors, activity, entries and
 * exits, and turns them into chat messages or frame updates. Each addition to the message queue
 * and each participant or activity update on the frame is wrapped in a Runnable and posted with
 * SwingUtilities.invokeLater, so those updates happen on the Swing event thread whichever thread
 * delivered the callback. Senders are resolved to watch list entries through the chat frame.
 */
package landavio.chat;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import landavio.im.ContainerHandler;
import landavio.im.MessageContainer;
import landavio.im.SignatureBlock;
import landavio.im.Turn;

/**
 * Implements the container callback for messages.  This handler is to be
 * registered with the message container with either chat or im watchlist activities.
 *
 */
public class ChatHandler implements ContainerHandler
{
    private final ChatFrame m_chatFrame;
    private MessageQueue m_queue;
    private Hashtable m_watchList;

    public ChatHandler(MessageQueue queue, ChatFrame chatFrame, Hashtable watchlist)
    {
        m_queue = queue;
        m_chatFrame = chatFrame;
        m_watchList = watchlist;
    }

    //--------------------------------------
    // Interface Implementation - Callbacks
    //--------------------------------------
    public void receivedTurn(MessageContainer mc, Turn t)
    {
        // Order matters: a signature turn is handled as a signature whatever its disposition or
        // content type, and only after that are attachments and then text types checked.
        if (t.isSignature()) {
            handleSignatureTurn(mc, t);
        } else if ("attachment".equals(t.getDisposition())) {
            handleAttachmentTurn(mc, t);
        } else {
            String ctype = t.getContentType();

            // Any other content type is logged and dropped.
            if (ctype.startsWith("text/")) {
                handleTextTurn(mc, t);
            } else {
                // Ignore types the application doesn't know about
                System.out.println("Unhandled turn type: " + ctype);
            }
        }
    }

    private void handleAttachmentTurn(MessageContainer mc, Turn t)
    {
        AttachmentMessage msg = new AttachmentMessage(getEntry(t.getSender()), t.getTimestamp(),
                                                      t.getFileName(), t.getContentType());
        msg.setTurn(t);
        msg.setComplete();
        // The chat flag follows the container, here and for every other message built in this
        // class.
        if (mc.isChat())
            msg.setIsChat();

        final MessageBase fmsg = msg;
        Runnable dosynch = new Runnable()
            {
                public void run()
                {
                    m_queue.addMessage(fmsg);
                }
            };
        SwingUtilities.invokeLater(dosynch);
    }

    private void handleSignatureTurn(MessageContainer mc, Turn t)
    {
        int type = 0;
        SignatureBlock sigBlock = mc.getSignatureBlock(t);

        // Without a signature block for this turn, nothing is queued.
        if (sigBlock == null) {
            // Just ignore these turns if we don't have the connected container
            return;
        }

        String pid = t.getSender();
        // The requestor's signature turn gets type 1 whatever its status; for other senders the
        // status is mapped, for example status 3 gives type 5 and status 4 gives type 4.
        if (sigBlock.isRequestor(pid)) {
            // The requestor's turn is reported as the entry
            type = 1;
        } else {
            switch (sigBlock.getStatus(pid)) {
            case 1:
                type = 2;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                type = 5;
                break;
            case 4:
                type = 4;
                break;
            // Status 5 and unknown statuses leave type 0, but the message is still built and
            // queued below.
            case 5:
                // Not reported, so the flow of real messages is not disturbed
                type = 0;
                break;
            default:
                break;    // no report
            }
        }

        SignMessage msg = new SignMessage(getEntry(t.getSender()), t.getTimestamp(), type);
        msg.setTurn(t);
        msg.setComplete();
        if (mc.isChat())
            msg.setIsChat();

        final MessageBase fmsg = msg;
        Runnable dosynch = new Runnable()
            {
                public void run()
                {
                    m_queue.addMessage(fmsg);
                }
            };
        SwingUtilities.invokeLater(dosynch);
    }

    private void handleTextTurn(MessageContainer mc, Turn t)
    {
        String ctype = t.getContentType();
        MessageBase msg = null;

        // Only plain text and HTML become messages; another text subtype such as text/xml is
        // logged and dropped.
        if (ctype.equals("text/plain")) {
            msg = new TextMessage(getEntry(t.getSender()), t.getTimestamp(), t.getText());
        } else if (ctype.equals("text/html")) {
            msg = new HTMLMessage(getEntry(t.getSender()), t.getTimestamp(), t.getText());
        } else {
            System.out.println("Unhandled text turn type: " + ctype);
            return;
        }

        msg.setComplete();
        if (mc.isChat())
            msg.setIsChat();

        final MessageBase fmsg = msg;
        Runnable dosynch = new Runnable()
            {
                public void run()
                {
                    m_queue.addMessage(fmsg);
                }
            };
        SwingUtilities.invokeLater(dosynch);
    }

    public void receivedAck(MessageContainer mc, final Turn t)
    {
        // The turn's context must be the MessageBase that was sent. It is marked complete on the
        // event thread, so a rendering of it already under way there is not cut in two.
        final MessageBase msg = (MessageBase)t.getContext();
        // Both steps run in one event-thread task, so the message is already complete when the
        // queue sees the acknowledgement.
        Runnable dosynch = new Runnable()
            {
                public void run()
                {
                    msg.setComplete(t.getTimestamp());
                    m_queue.acknowledgeMessage(msg);
                }
            };
        SwingUtilities.invokeLater(dosynch);
    }

    public void receivedError(MessageContainer mc, Turn t, int code)
    {
        System.out.println("Receive Turn Error Code: " + code);
    }

    public void receivedActivity(MessageContainer mc, final String pid, long timestamp, int reason)
    {
        int type = 0;

        // Reasons 0 to 2 pass through unchanged; any other value is logged and reported as 0.
        switch (reason) {
        case 0:
            type = 0;
            break;
        case 1:
            type = 1;
            break;
        case 2:
            type = 2;
            break;
        default:
            System.out.println("I don't recognize activity: " + reason);
            break;
        }

        final int ftype = type;
        Runnable dosynch = new Runnable()
            {
                public void run()
                {
                    m_chatFrame.reportActivity(getEntry(pid), ftype);
                }
            };
        SwingUtilities.invokeLater(dosynch);
    }

    public void receivedExit(MessageContainer mc, String pid, long timestamp, int code)
    {
        int reason = 0;

        // Exit codes 3, 4 and 5 map to LEFT, DISCONNECTED and OFFLINE; any other code yields 0,
        // which matches no AnnounceMessage constant.
        switch (code) {
        case 3:
            reason = AnnounceMessage.LEFT;
            break;
        case 4:
            reason = AnnounceMessage.DISCONNECTED;
            break;
        case 5:
            reason = AnnounceMessage.OFFLINE;
            break;
        default:
            break;
        }

        final AnnounceMessage msg = new AnnounceMessage(getEntry(pid), timestamp, reason);
        if (mc.isChat())
            msg.setIsChat();

        Runnable dosynch = new Runnable()
            {
                public void run()
                {
                    // The exit notice is queued before the participant is removed from the frame.
                    m_queue.addMessage(msg);
                    m_chatFrame.removeParticipant(pid);
                }
            };
        SwingUtilities.invokeLater(dosynch);
    }

    public void receivedEntry(MessageContainer mc, String pid, long timestamp)
    {
        // The entry is looked up on the calling thread, unlike receivedActivity, which resolves
        // the sender inside the posted task.
        final WatchListEntry wle = getEntry(pid);
        final AnnounceMessage msg = new AnnounceMessage(wle, timestamp, AnnounceMessage.JOINED);
        if (mc.isChat())
            msg.setIsChat();

        Runnable dosynch = new Runnable()
            {
                public void run()
                {
                    // The participant is added before the JOINED notice is queued.
                    m_chatFrame.addParticipant(wle);
                    m_queue.addMessage(msg);
                }
            };
        SwingUtilities.invokeLater(dosynch);
    }

    //--------------------------------------
    // Helpers
    //--------------------------------------
    private WatchListEntry getEntry(String pid)
    {
        // All sender lookups go through the chat frame.
        return m_chatFrame.getEntry(pid);
    }
}
