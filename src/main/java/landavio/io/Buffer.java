package landavio.io;

import java.io.Serializable;

/**
* Buffer is used by streams to store to/from a byte array. The default chunk size is 1K.
* Valid data lies between tail (inclusive) and head (exclusive).
*/
public class Buffer implements Serializable {
	public static final int DEFAULT_CHUNK_SZ = 1024;
	
	public byte[] bytes = null;	//DO NOT SYNCHRONIZE ON bytes	
	public int tail = 0;
	public int head = 0;
	
	/**this is the end of buffer data, but may not be the true end of the buffer*/
	protected int _bufEnd = 0;	
	
	/**this is the chunk size of the member bytes '_chunkSz'*/
	protected int _chunkSz = 0;
	
	public Buffer()  {
		this(DEFAULT_CHUNK_SZ);
	}
	
	public Buffer(int chunkSz) {
		bytes = new byte[chunkSz];
		_chunkSz = chunkSz;
		_bufEnd = bytes.length;
		tail = 0;
		head = 0;
	}
	
	public Buffer(Buffer copy) {
		// Copies the whole backing array, including bytes outside tail..head, so the copy keeps
		// the same offsets.
		byte[] ourBytes = new byte[copy.bytes.length];
		System.arraycopy(copy.bytes, 0, ourBytes, 0, copy.bytes.length);
		tail = copy.tail;
		head = copy.head;
		_bufEnd = copy._bufEnd;
		_chunkSz = copy._chunkSz;
		bytes = ourBytes;
	}
	
	/**
	* NB: Use at your own risk
	*/
	public Buffer(byte[] bytes, int start, int len) {
		overlay(bytes, start, len);
	}
	
	/**
	* MUST GIVE THIS EXCLUSIVE OWNERSHIP
	*/
	public void overlay(byte[] bytes, int start, int len) {
		// Later writes and reads touch this array directly until a grow replaces it.
		this.bytes = bytes;
		this.tail = start;
		this.head = start + len;
		this._bufEnd = start + len;
	}
	
	public int length() {
		return head - tail;
	}
	
	/**
	 * When head reaches _bufEnd, one byte triggers a grow.
	 */
	public void add(byte b) {
		if(head == _bufEnd) expand();
		bytes[head++] = b;
	}
	
	public void add(byte[] bytes) {
		add(bytes, 0, bytes.length);
	}
	
	public void add(byte[] pBytes, int start, int len) {
		ensure(len);
		System.arraycopy(pBytes, start, bytes, head, len);
		head += len;
	}
	
	public void add(Buffer b) {
		add(b.bytes, b.tail, b.length());
	}
	
	private void expand() {
		// Adds twice the current length, so the array becomes three times as long: 1024 grows to
		// 3072.
		expand(bytes.length * 2);
	}
	
	private void expand(int amountToAdd) {
		// Copies only tail..head to the front, so free space at the start of the array is
		// reclaimed and tail becomes 0.
		byte[] newBytes = new byte[bytes.length + amountToAdd];
		System.arraycopy(bytes, tail, newBytes, 0, head - tail);
		head = head - tail;
		tail = 0;
		bytes = newBytes;
		_bufEnd = bytes.length;
	}
	
	private void ensure(int newSpaceRequired) {
		/*add a cushion*/
		if(_bufEnd - head < newSpaceRequired + 3)
			expand(newSpaceRequired + 3 - (_bufEnd - head));
	}
	
	/**
	 * Keeps the current array, however large it has grown.
	 */
	public void reset() { 
		tail = head = 0; 
		_bufEnd = bytes.length; 
	}
	
	public void release() {
		reset();
		bytes = null;
		// Drops a grown array for a fresh one of the chunk size, or 1024 after overlay, since
		// overlay leaves _chunkSz at 0.
		bytes = new byte[_chunkSz == 0 ? DEFAULT_CHUNK_SZ : _chunkSz];
		_bufEnd = bytes.length;
	}
	
	public void removeFromHead(int len) {
		head -= len;
		// Clamps at 0, not at tail.
		if(head < 0) head = 0;
	}
	
	/**
	 * start is an absolute index into bytes. The bytes after the region slide down over it and
	 * head shrinks by len.
	 */
	public void removeUpperRegion(int start, int len)
	{
		if(start + len > head)
			throw new ArrayIndexOutOfBoundsException("Region is not within Buffer. Start: " + start + ", length: " + len + " exceeds current head at " + head);

		System.arraycopy(bytes, start + len, bytes, start, head - (start + len));
		head -= len;
	}
	
	public String toString() {
		return toAsciiString();
	}
	
	public String toAsciiString() {
		try { return new String(bytes, tail, head - tail, "ASCII"); }
		catch(Exception javasoftIsFullOfPeopleWhoDontProgram) { return new String(bytes, tail, head - tail); }
	}
	
	public static final void main(String[] args) { Buffer b = new Buffer(); byte[] testBytes = new byte[12000]; b.add(testBytes); }
}
