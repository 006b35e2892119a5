package landavio.im.common;

import landavio.stamr.common.SMRP;
import landavio.util.ASCIIString;

/** Basic protocol settings common to all IM implementations. */
public class Protocol extends SMRP
{
    /** Server protocol description. */
    public static final ASCIIString IM_SERVER = new ASCIIString("IM/SERVER");

    /** Client protocol description. */
    public static final ASCIIString IM_CLIENT = new ASCIIString("IM/CLIENT");

    /** Protocol version. */
    public static final ASCIIString VERSION = new ASCIIString("1.1.01");

    /** Default principal name. */
    public static final ASCIIString PRINCIPAL_NAME = new ASCIIString("landavio.im");

    /** Register method. */
    public static final ASCIIString HELLO_METHOD = new ASCIIString("HELLO");

    /** Deregister method. */
    public static final ASCIIString BYE_METHOD = new ASCIIString("BYE");

    /** Blocklist distribution method. */
    public static final ASCIIString BLOCK_METHOD = new ASCIIString("BLOCK");

    /** Distribution list query method. */
    public static final ASCIIString MEMBER_METHOD = new ASCIIString("MEMBER");

    /** Distribution list update notification method */
    public static final ASCIIString NOTE_METHOD = new ASCIIString("NOTE");

    /** Open a new session. */
    public static final ASCIIString OPEN_METHOD = new ASCIIString("OPEN");

    /** Add a party to a session. */
    public static final ASCIIString ADD_METHOD = new ASCIIString("ADD");

    /** Remove a party from a session. */
    public static final ASCIIString DROP_METHOD = new ASCIIString("DROP");

    /** Put a party on hold. */
    public static final ASCIIString HOLD_METHOD = new ASCIIString("HOLD");

    /** Send IM from a client. */
    public static final ASCIIString PICKUP_METHOD = new ASCIIString("PICKUP");

    /** Change IM turn. */
    public static final ASCIIString TURN_METHOD = new ASCIIString("TURN");

    /** Send an acknowledgement. */
    public static final ASCIIString ACK_METHOD = new ASCIIString("ACK");

    /** Generic session event message. */
    public static final ASCIIString EVENT_METHOD = new ASCIIString("EVENT");

    /** Send roster update. */
    public static final ASCIIString ROSTER_METHOD = new ASCIIString("ROSTER");

    /** Send script update. */
    public static final ASCIIString SCRIPT_METHOD = new ASCIIString("SCRIPT");

    /** Create directory entry. */
    public static final ASCIIString NEW_METHOD = new ASCIIString("NEW");

    /** Update directory entry. */
    public static final ASCIIString PUT_METHOD = new ASCIIString("PUT");

    /** Get directory entry. */
    public static final ASCIIString GET_METHOD = new ASCIIString("GET");

    /** Query session status. */
    public static final ASCIIString SESSION_METHOD = new ASCIIString("SESSION");

    /** IM protocol version. */
    public static final ASCIIString IM_VERSION_H = new ASCIIString("IM-Version");

    /** Unique call id given to session. */
    public static final ASCIIString IM_CALL_ID_H = new ASCIIString("IM-Call-Id");

    /** Turn id for a packet. */
    public static final ASCIIString IM_TURN_ID_H = new ASCIIString("IM-Turn-Id");

    /** Originating IM address. */
    public static final ASCIIString IM_FROM_H = new ASCIIString("IM-From");

    /** Time an event was sent to the sender. */
    public static final ASCIIString IM_TIME_H = new ASCIIString("IM-Time");    

    /** Recipient of server notifications. */
    public static final ASCIIString IM_FOR_H = new ASCIIString("IM-For");

    /** Reason a session was closed or dropped. */
    public static final ASCIIString IM_REASON_H = new ASCIIString("IM-Reason");

    /** Format specifier. */
    public static final ASCIIString IM_FORMAT_H = new ASCIIString("IM-Format");

    /** Generic disposition specifier. */
    public static final ASCIIString IM_DISPOSITION_H = new ASCIIString( "IM-Disposition");

    /** Generic state indicator like "active". */
    public static final ASCIIString IM_STATE_H = new ASCIIString( "IM-State");

    /** MIME content disposition. */
    public static final ASCIIString CONTENT_DISPOSITION_H = new ASCIIString("Content-Disposition");

    /** MIME content identifier. */
    public static final ASCIIString CONTENT_ID_H = new ASCIIString("Content-ID");

    /** Header for Get method to constrain data transmission. */
    public static final ASCIIString CONTENT_RANGE_H = new ASCIIString("Content-Range");

    /** Signature type for content type header. */
    public static final String SIGNATURE_TYPE = "x-ssim-signature/";

    /** Signature subtype for a request. */
    public static final String REQUEST_SUBTYPE = "request";

    /** Signature subtype for a signed hash. */
    public static final String SIGNED_SUBTYPE = "signed";

    /** Signature subtype for a declined request. */
    public static final String DECLINED_SUBTYPE = "declined";

    /** Size parameter for external-body content types. */
    public static final ASCIIString SIZE_P = new ASCIIString("size");

    /** Filename parameter for file transfers. */
    public static final ASCIIString FILENAME_P = new ASCIIString("filename");

    /** Message number parameter for delivery acknowledgements. */
    public static final ASCIIString NUMBER_P = new ASCIIString("number");

    /** Total number of messages. */
    public static final ASCIIString TOTAL_P = new ASCIIString("total");

    /** Index of the first entry in a listing. */
    public static final ASCIIString FIRST_P = new ASCIIString("first");

    /** Index of the last entry in a listing. */
    public static final ASCIIString LAST_P = new ASCIIString("last");

    /** Boundary header parameter for multipart messages. */
    public static final ASCIIString BOUNDARY_P = new ASCIIString("boundary");

    /** Boolean indicator of the presence of attachments. */
    public static final ASCIIString ATTACHMENTS_P = new ASCIIString("attachments");

    /** Constant value for inline disposition. */
    public static final ASCIIString INLINE_V = new ASCIIString("inline");

    /** Constant value for attachment disposition. */
    public static final ASCIIString ATTACHMENT_V = new ASCIIString("attachment");

    /** Constant value "email". */
    public static final ASCIIString EMAIL_V = new ASCIIString("email");

    /** Constant value "hash". */
    public static final ASCIIString HASH_V = new ASCIIString("hash");

    /** Constant denoting client is active. */
    public static final ASCIIString ACTIVE_V = new ASCIIString("active");

    /** Constant denoting client is out of focus or inactive. */
    public static final ASCIIString IDLE_V = new ASCIIString("idle");

    /** Constant denoting client is blocked off. */
    public static final ASCIIString BLOCKED_V = new ASCIIString("blocked");

    /** Event indicating a participant is typing text. */
    public static final ASCIIString TYPING_EVENT = new ASCIIString("TYPING");

    /** Notification that a participant came into focus. */
    public static final ASCIIString IN_FOCUS_EVENT = new ASCIIString("IN-FOCUS");

    /** Notification that a participant went out of focus. */
    public static final ASCIIString OUT_OF_FOCUS_EVENT = new ASCIIString("OUT-OF-FOCUS");

    /** Notification that a party has left the session. */
    public static final ASCIIString HANGUP_EVENT = new ASCIIString("HANGUP");

    /** Notification that a party has disconnected but may come back. */
    public static final ASCIIString DISCONNECT_EVENT = new ASCIIString("DISCONNECT");

    /** Notification that a party was forcibly taken off line due to an outside error. */
    public static final ASCIIString OFFLINE_EVENT = new ASCIIString("OFFLINE");

    /** Notification that a participant was placed on hold. */
    public static final ASCIIString HOLD_EVENT = new ASCIIString("HOLD");

    /** Notification that the entire session was closed. */
    public static final ASCIIString CLOSED_EVENT = new ASCIIString("CLOSED");

    /** Notification that one party has the turn. */
    public static final ASCIIString TURN_EVENT = new ASCIIString("TURN");

    /** Notification that a client became idle. */
    public static final ASCIIString MADE_IDLE_EVENT = new ASCIIString("MADE_IDLE");

    /** Notification that a client became active. */
    public static final ASCIIString MADE_ACTIVE_EVENT = new ASCIIString("MADE_ACTIVE");

    /** Array of all event reason phrases for comparison only. */
    public static final ASCIIString[] Reasons = {
        TYPING_EVENT, IN_FOCUS_EVENT, OUT_OF_FOCUS_EVENT, HANGUP_EVENT,
        DISCONNECT_EVENT, OFFLINE_EVENT, HOLD_EVENT, CLOSED_EVENT, TURN_EVENT,
        MADE_IDLE_EVENT, MADE_ACTIVE_EVENT
    };

    /** Code for TYPING_EVENT. */
    public static final int TYPING_CODE = 0;

    /** Code for IN_FOCUS_EVENT. */
    public static final int IN_FOCUS_CODE = 1;

    /** Code for OUT_OF_FOCUS_EVENT. */
    public static final int OUT_OF_FOCUS_CODE = 2;

    /** Code for HANGUP_EVENT. */
    public static final int HANGUP_CODE = 3;

    /** Code for DISCONNECT_EVENT. */
    public static final int DISCONNECT_CODE = 4;

    /** Code for OFFLINE_EVENT. */
    public static final int OFFLINE_CODE = 5;

    /** Code for HOLD_EVENT. */
    public static final int HOLD_CODE = 6;

    /** Code for CLOSED_EVENT. */
    public static final int CLOSED_CODE = 7;

    /** Code for TURN_EVENT. */
    public static final int TURN_CODE = 8;

    /** Code for MADE_IDLE_EVENT. */
    public static final int MADE_IDLE_CODE = 9;

    /** Code for MADE_ACTIVE_EVENT. */
    public static final int MADE_ACTIVE_CODE = 10;

    /** Status code 200, indicating successful operation. */
    public static final int OK = 200;

    /** Status code 400, indicating a semantic problem. */
    public static final int BAD_REQUEST = 400;

    /** Status code 401, indicating a failure to pass authentication. */
    public static final int UNAUTHORIZED = 401;

    /** Status code 403, indicating a forbidden request. */
    public static final int FORBIDDEN = 403;

    /** Status code 404, indicating an unknown object. */
    public static final int NOT_FOUND = 404;

    /** Status code 406, indicating an optional request cannot be honored. */
    public static final int REJECTED = 406;

    /** Status code 407, indicating process should be repeated after reauthentication. */
    public static final int REAUTHENTICATE = 407;

    /** Status code 412, indicating a failed precondition. */
    public static final int PRECONDITION_FAILED = 412;

    /** Status code 413, indicating too large entry size. */
    public static final int TOO_LARGE = 413;

    /** Status code 416, indicating a start byte that does not have data. */
    public static final int OUT_OF_RANGE = 416;

    /** Status code 500, indicating an internal error. */
    public static final int INTERNAL_SERVER_ERROR = 500;

    /** Status code 501, indicating an unknown method. */
    public static final int BAD_METHOD = 501;

    /** Status code 503, indiciating the service is not available at this time. */
    public static final int SERVICE_UNAVAILABLE = 503;

    /** Status code 505, indicating a protocol version not supported by the server. */
    public static final int VERSION_NOT_SUPPORTED = 505;

    /** Status code 600, indicating a general client error. */
    public static final int CLIENT_ERROR = 600;

    /** Status code 601, indicating that the sender cancelled the request. */
    public static final int CANCELLED = 601;

    /** Status code 602, indicating that the request timed out before a response occured. */
    public static final int TIMED_OUT = 602;

    /** Returns the reason phrase associated with a status code, or null if unknown.
     *  @param code the status code
     *  @return the reason phrase or null.
     */
    public static String getPhrase(int code)
    {
        // Case labels need compile-time constants, so the status codes must stay static final ints
        // with literal values. Two codes with the same value would fail to compile as duplicate
        // labels.
        switch (code)
        {
            case OK: return "OK";
            case BAD_REQUEST: return "Bad Request";
            case UNAUTHORIZED: return "Unauthorized";
            case FORBIDDEN: return "Forbidden";
            case NOT_FOUND: return "Not Found";
            case REJECTED: return "Rejected";
            case REAUTHENTICATE: return "Reauthenticate";
            case PRECONDITION_FAILED: return "Precondition Failed";
            case TOO_LARGE: return "Entity Too Large";
            case OUT_OF_RANGE: return "Out of Range";
            case INTERNAL_SERVER_ERROR: return "Internal Server Error";
            case BAD_METHOD: return "Bad Method";
            case SERVICE_UNAVAILABLE: return "Service Unavailable";
            case VERSION_NOT_SUPPORTED: return "Version Not Supported";
            // Codes from 600 up are client-side conditions, as their constants describe.
            case CLIENT_ERROR: return "Client Error";
            case CANCELLED: return "Cancelled";
            case TIMED_OUT: return "Timed Out";
            // Any other code, including ones not declared here, yields null, so callers must
            // handle that.
            default: return null;
        }
    }
}
