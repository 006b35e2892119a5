package landavio.store;

//
// Informs listeners of changes to store.
//
public class StoreEvent {
	
	protected int m_eventCode;
	/**
	 * The value is a long; its meaning depends on the event code.
	 */
	protected long m_eventValue;
	
	/**
	 * The codes are distinct from 1 to 14, so listeners can switch on them.
	 */
	public static final int ADD_BLOCKS = 1; // blocks added - value = number of blocks added.
	/**
	 * RawStore sends m_maxSize here, so the value counts extents, not blocks.
	 */
	public static final int INCREASE_MAX_SIZE = 2; // max size increased - value = new max size.
	public static final int CREATE_STORE = 3; // store created - value = number of blocks initialized.
	public static final int OPEN_STORE = 4; // store open - value = number of blocks in store
	public static final int CLOSE_STORE = 5; // store closed - value = number of blocks in store.
	public static final int REINIT_STORE = 6; // store re-initialized - value = number of blocks reinitialized.
	public static final int RESET_STORE = 7; // store reset - value = actual blocks reset
	public static final int VERIFY_STORE = 8; // store VERIFIED (includes when verification done on open) - value = actual blocks verified.
	public static final int CREATE_RLSTORE = 9; // RLstore created - value = rlstore record count.
	public static final int OPEN_RLSTORE = 10; // RLStore opened
	public static final int LOAD_RLSTORE = 11; // RLStore loaded - value = rlstore record count loaded
	public static final int FLUSH_RLSTORE= 12; // RLStore flushed - value = rlstore record count flushed
	public static final int CLOSE_RLSTORE = 13; // RLStore closed
	/**
	 * The value is the number of ids every moved data block was shifted by.
	 */
	public static final int SHIFT_BLOCKS = 14; // store blocks shifted - value = block count shifted.

	public StoreEvent(int eventCode,long eventValue) {
		m_eventCode = eventCode;
		m_eventValue = eventValue;
	}
	
	public int getEventCode() {
		return m_eventCode;
	}
	
	public long getEventValue() {
		return m_eventValue;
	}
    
}
