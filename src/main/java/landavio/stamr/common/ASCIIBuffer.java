package landavio.stamr.common;

import java.nio.BufferUnderflowException;
import java.nio.InvalidMarkException;

import landavio.io.ASCII;
import landavio.util.ASCIIString;

/**
 * re-implement a java.nio.ByteBuffer using an ASCIIString underneath,
 * capable of handling a limited subset of the interface expected
 * of ByteBuffer.
 */
public class ASCIIBuffer implements ASCII {
    /**
     * The remaining methods index this string with positions in 0..capacity; the mark is -1 when
     * unset.
     */
    private ASCIIString m_buf;
    private int m_capacity;
    private int m_limit;
    private int m_pos;
    private int m_mark;

    /**
     * take in a new buffer
     */
    private ASCIIBuffer(ASCIIString buf) {
        m_buf = buf;
        // The capacity is fixed at the wrapped length; clear() restores the limit to it.
        m_capacity = buf.length();
        m_limit = buf.length();
        m_pos = 0;
        // -1 means no mark, so reset() and extract() throw InvalidMarkException until mark() is
        // called.
        m_mark = -1;
    }

    /**
     * manufacture a buffer by wrapping it around an underlying
     * ASCIIString
     */
    private ASCIIBuffer(byte[] buf, int offs, int len) {
        this(new ASCIIString(buf, offs, len));
    }

    /**
     * return the capacity of this buffer; <i>eg</i> the underlying byte
     * array
     */
    public int capacity() {
        return m_capacity;
    }

    /**
     * clear the buffer.  The position is set to zero, the limit is
     * set to the capacity, and the mark is discarded.
     */
    public ASCIIBuffer clear() {
	m_limit = m_capacity;
	m_pos = 0;
	m_mark = -1;
	return this;
    }

    /**
     * flip the buffer.  The limit is set to the current position,
     * and the new position is zero.  the mark is discarded.
     */
    public ASCIIBuffer flip() {
	m_limit = m_pos;
	m_pos = 0;
	m_mark = -1;
	return this;
    }

    /**
     * returns true if there exist remaining bytes between here and
     * the limit
     */
    public boolean hasRemaining() {
	return (m_pos < m_limit);
    }

    /**
     * return true if this is a readonly buffer.  specialized instances
     * of this interface may return true, but this implementation
     * never does.
     */
    public boolean isReadOnly() {
	return false;
    }

    /**
     * get this buffer's limit
     */
    public int limit() {
	return m_limit;
    }

    /**
     * set the limit to a given value
     */
    public ASCIIBuffer limit(int newLimit) {
	// Stored as given with no range check; a limit below the position makes remaining() negative
	// and hasRemaining() false.
	m_limit = newLimit;
	return this;
    }

    /**
     * mark the current position
     */
    public ASCIIBuffer mark() {
	m_mark = m_pos;
	return this;
    }

    /**
     * get the current position
     * @return int
     */
    public int position() {
	return m_pos;
    }

    /**
     * set the position to a given value
     */
    public ASCIIBuffer  position(int newPosition) {
	// Stored as given with no range check against the limit or the capacity.
	m_pos = newPosition;
	return this;
    }

    /**
     * return the remaining bytes in this buffer (limit - position)
     */
    public int remaining() {
	return m_limit - m_pos;
    }

    /**
     * reset the position back to the mark
     */
    public ASCIIBuffer reset() {
	if (m_mark == -1) {
	    throw new InvalidMarkException();
	}
	m_pos = m_mark;
	return this;
    }

    /**
     * rewind the buffer.  The position is set to zero and the mark
     * is discarded.
     */
    public ASCIIBuffer rewind() {
	m_pos = 0;
	m_mark = -1;
	return this;
    }

    /**
     * manufacture a new buffer, wrapping it around an array of bytes
     * @return ASCIIBuffer
     */
    public static ASCIIBuffer wrap(byte[] array, int offset, int len) {
        return new ASCIIBuffer(array, offset, len);
    }

    public static ASCIIBuffer wrap(ASCIIString buf) {
        return new ASCIIBuffer(buf);
    }

    public static ASCIIBuffer wrap(ASCIIString buf, int offset, int len) {
        // The slice is taken from buf's internal bytes, so offset and len count from the start of
        // that array.
        return new ASCIIBuffer(buf.getInternal(), offset, len);
    }

    /**
     * return the underlying data
     * @return byte[]
     */
    public byte[] array() {
        return m_buf.getInternal();
    }

    /**
     * return the byte at the given offs; do not advance the pointer.
     * @return int
     */
    public int get(int pos) {
        // This is checked only against the limit, not the position, so any index below the limit
        // can be peeked.
        if (pos >= m_limit) {
            throw new IndexOutOfBoundsException();
        }
        return m_buf.charAt(pos);
    }

    /**
     * get a byte and advance the pointer
     */
    public int get() {
        if (m_pos >= m_limit) {
            throw new BufferUnderflowException();
        }
        return m_buf.charAt(m_pos++);
    }

    /**
     * macro-set; actually, just copy the data into a buffer,
     * advancing the pointer.  Return the number of bytes
     * actually read
     */
    public int get(byte[] dst, int offset) {
	// This copies min(dst.length - offset, remaining()) bytes; e.g. dst length 10, offset 4 and 3
	// remaining copies 3 and returns 3.
	int len = dst.length - offset;
	if (len > remaining()) {
	    len = remaining();
	}
        // Reads straight from the internal array at the current position.
        System.arraycopy(m_buf.getInternal(), m_pos, dst, offset, len);
	position(m_pos + len);
	return len;
    }

    /**
     * extract the data between the mark and the current position
     * from the buffer; the mark is left unchanged.  If there is
     * no mark, throw an InvalidMarkException.
     */
    public ASCIIString extract() {
	if (m_mark < 0) {
	    throw new InvalidMarkException();
	}
	return m_buf.substring(m_mark, m_pos);
    }

    /**
     * unget a single byte; equivalent to position(position() - 1)
     * unless already at the start
     */
    public ASCIIBuffer unget() {
	// Does nothing at position 0.
	if (m_pos > 0) {
	    m_pos--;
	}
	return this;
    }

    /**
     * convenience: advance to the next byte, if any.
     */
    public void next() {
	// Does nothing at the limit.
	if (m_pos < m_limit) {
	    m_pos++;
	}
    }

    /**
     * do we have another byte to read, and if so does it appear
     * to be the start of something that can be identified as a
     * correctly-formed header name (<i>eg</i> does it start with
     * a letter, $, ., -, or _?
     */
    public boolean isNextIdChar() {
	if (hasRemaining()) {
	    // Peeks without advancing; digits are rejected as a first character but parseHeaders
	    // accepts them later in a name.
	    int c = get(m_pos);
	    return (((c >= 'A') && (c <= 'Z')) ||
		    ((c >= 'a') && (c <= 'z')) ||
		    (c == '_') || (c == '-') ||
		    (c == '$') || (c == '.'));
	}
	return false;
    }

    /**
     * return true if the current position contains a numeric value
     */
    public boolean isNextDigit() {
	if (hasRemaining()) {
	    int c = get(position());
	    return ((c >= DIGITS[0]) && (c <= DIGITS[9]));
	}
	return false;
    }
    
    /**
     * slurp up bytes until we find the end-of-line markers \r\n
     */
    public void skipToEOL() {
	// state 0: nothing matched, 1: just saw \r, 2: saw \r\n. A bare \n or any other byte resets to
	// 0.
	int b, state = 0;
	// The position ends just after the \n, e.g. "ab\r\ncd" stops at 'c'; with no CRLF it runs to
	// the limit.
	while ((state < 2) && hasRemaining()) {
	    if ((b = get()) == '\r') {
		state = 1;
	    } else if (b == '\n' && (state == 1)) {
		state = 2;
	    } else {
		state = 0;
	    }
	}
    }

    /**
     * skip past whitespace, but don't advance the position over the
     * first non-whitespace character.
     */
    public void skipWhitespace() {
	if (hasRemaining()) {
	    int c = get();
	    while (hasRemaining() && ((c == ' ') || (c == '\t'))) {
		c = get();
	    }
	    // If the buffer ends while still on whitespace, no unget happens and the position stays at
	    // the limit.
	    if (c != ' ' && c != '\t') {
		unget();
	    }
	}
    }
}
