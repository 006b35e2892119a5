package landavio.chat;

import landavio.im.Turn;

/**
 * used as the context of a signature related turn.  attached to the Turn object
 * so that when the Turn is pulled back for display as part of the original
 * conversation, the applet can render something more meaningful than
 * the default message.
 */
public class SignMessage extends MessageBase {
	
	/**
	 * no signature action
	 */	
	public static final int NONE     = 0;
	
	/**
	 * request a signature
	 */
	public static final int REQUEST  = 1;

	/**
	 * a signature was applied
	 */
	public static final int SIGNED   = 2;

	/**
	 * the principal declined to sign
	 */
	public static final int DENIED   = 3;

	/**
	 * the principal withdrew from the conversation without signing
	 */
	public static final int DROPPED  = 4;

	/**
	 * the signature is invalid
	 */
	public static final int INVALID    = 5;
	
	/**
	 * Null until setTurn is called after construction.
	 */
	Turn m_turn;
	int m_type;

	/**
	 * type is expected to be one of the constants above; it is not checked.
	 */
	public SignMessage(WatchListEntry user, long time, int type) {
		super(user, time);
		m_type = type;
	}

	public void setTurn(Turn t) {
	  m_turn = t;	
	}
	
	public Turn getTurn() {
	  return m_turn;	
	}
		
	public int getType() {
		return m_type;
	}
}
