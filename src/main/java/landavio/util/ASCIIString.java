/*
 * Mutable byte string that stores one byte per character in a growable array, with a logical
 * length that can be smaller than the array. Most editing methods change the instance in place and
 * return it for chaining: append, trim, case changes, reverse and capitalize. substring, clone,
 * getBytes and dumpHex return copies. Conversion to and from String uses ISO-8859-1, so each byte
 * maps to one char with the same unsigned value 0–255. Equality, hashing and ordering look only at
 * the first length() bytes, which are compared as signed values.
 */
package landavio.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import landavio.io.ASCII;
import landavio.io.ASCIIHelper;

public class ASCIIString implements ASCII, Comparable {

  /**
   * Backing buffer. Only indices below m_len hold content, and its length is the capacity that
   * append fills before expand replaces it.
   */
  private byte[] m_rep;
  /**
   * Logical length. It stays between 0 and m_rep.length, and every read, compare and write stops
   * here.
   */
  private int m_len;

  public ASCIIString(){
    m_rep = new byte[0];
    m_len = 0;
  }

  public ASCIIString(byte[] buf){
    this(buf, 0, buf.length);
  }

  /**
   * Copies len bytes starting at offset, so the new string never shares the caller's array.
   * Capacity equals len exactly.
   */
  public ASCIIString(byte[] buf, int offset, int len){
    m_rep = new byte[len];
    m_len = len;
    if(len > 0){
      System.arraycopy(buf, offset, m_rep, 0, len);
    }
  }

  public void fakeConstructor(byte[] buf){
    fakeConstructor(buf, 0, buf.length);
  }

  /**
   * Reinitialises an existing instance with a private copy of the bytes, dropping its former
   * content and capacity. The String constructor builds through this.
   */
  public void fakeConstructor(byte[] buf, int offset, int len){
    m_rep = new byte[len];
    m_len = len;
    if(len > 0){
      System.arraycopy(buf, offset, m_rep, 0, len);
    }
  }

  public ASCIIString(String buf){
    try{
      fakeConstructor(buf.getBytes("ISO8859_1"));
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Takes every byte still unread in the stream, as counted by available(), which leaves the
   * stream at its end.
   */
  public ASCIIString(ByteArrayInputStream in){
    m_len = in.available();
    m_rep = new byte[m_len];
    in.read(m_rep, 0, m_len);
  }

  /**
   * Creates an empty string with room for len bytes before the first expand. setLength may later
   * expose that room.
   */
  public ASCIIString(int len){
    m_rep = new byte[len];
    m_len = 0;
  }

  /**
   * Copies only the first length() bytes, so spare capacity is not carried over.
   */
  public ASCIIString(ASCIIString str){
    this(str.m_rep, 0, str.m_len);
  }

  public ASCIIString(ASCIIString str, int offset, int len){
    this(str.m_rep, offset, len);
  }

  /**
   * Joins the toString() of each argument, with sep between them. Null entries after the first are
   * skipped together with their separator, e.g. {"a", null, "b"} with "," gives "a,b".
   */
  public static ASCIIString merge(Object[] args, String sep){
    ASCIIString s = new ASCIIString(args[0].toString());
    for(int i=1; i<args.length; i++){
      if(args[i] != null){
        s.append(sep).append(args[i].toString());
      }
    }
    return s;
  }

  public Object clone(){
    return new ASCIIString(m_rep, 0, m_len);
  }

  public ASCIIString cloneASCIIString(){
    return new ASCIIString(m_rep, 0, m_len);
  }

  /**
   * Only space (32) and tab (9) count here. CR and LF do not, unlike in the trim methods.
   */
  public boolean isCharSimpleWS(int pos) throws StringIndexOutOfBoundsException{
    if(pos < 0 || pos >= m_len){
      throw new StringIndexOutOfBoundsException(pos);
    }

    return m_rep[pos] == 32 || m_rep[pos] == 9;
  }

  /**
   * A negative offset starts the search from 0. Bytes are compared as signed values, so a byte
   * 0x80–0xFF matches a symbol in -128..-1, not 128..255.
   */
  public int indexOf(int symbol, int offset){
    if(offset < 0){
      offset = 0;
    }

    for(int i=offset; i<m_len; i++){
      if(m_rep[i] == symbol){
        return i;
      }
    }

    return -1;
  }

  public int indexOf(int symbol){
    return indexOf(symbol, 0);
  }

  /**
   * w counts the bytes of str matched from start. On a mismatch after a partial match, i is reset
   * to start so the scan resumes one byte later. For "aab" in "aaab": "aa" matches at 0, the
   * mismatch at 2 restarts the scan at 1, where "aab" is found and 1 is returned.
   */
  public int indexOf(ASCIIString str, int offset) throws StringIndexOutOfBoundsException{
    if(offset < 0){
      offset = 0;
    }

    int w = 0;
    int start = -1;
    for(int i=offset; i<m_len; i++){
      // The match completed on the previous byte. A match ending on the last byte is caught by the
      // check after the loop.
      if(w == str.m_len){
        return start;
      }

      if(m_rep[i] == str.m_rep[w]){
        if(w == 0){
          start = i;
        }
        w++;
      }else{
        if(w > 0){
          i = start;
          w = 0;
        }
        // Stops early once the bytes left from i can no longer hold str.
        if(i + str.m_len > m_len){
          break;
        }
      }
    }

    if(w == str.m_len){
      return start;
    }else{
      return -1;
    }
  }

  public int indexOf(ASCIIString str) throws StringIndexOutOfBoundsException{
    return indexOf(str, 0);
  }

  /**
   * The byte is sign-extended, so bytes 0x80–0xFF come back negative.
   */
  public int charAt(int offset) throws StringIndexOutOfBoundsException{
    if(offset < 0 || offset >= m_len){
      throw new StringIndexOutOfBoundsException(offset);
    }

    return m_rep[offset];
  }

  /**
   * Returns a new copy of bytes start (inclusive) to end (exclusive). Later edits to either string
   * do not affect the other.
   */
  public ASCIIString substring(int start, int end){
    return new ASCIIString(m_rep, start, (end - start));
  }

  public ASCIIString substring(int start){
    return new ASCIIString(m_rep, start, (m_len - start));
  }

  public int length(){
    return m_len;
  }

  /**
   * Shrinking just hides bytes. Growing up to capacity exposes the bytes already in the buffer,
   * which are zeros in a fresh one.
   */
  public void setLength(int newLength){
    if (newLength > m_rep.length){
      throw new IllegalArgumentException("new length > buffer length");
    }

    m_len = newLength;
  }

  public byte[] getBytes(){
    byte[] buf = new byte[m_len];
    if (m_rep != null){
      System.arraycopy(m_rep, 0, buf, 0, m_len);
    }
    return buf;
  }

  /**
   * Returns the backing array itself, which may be longer than length(). It stops being this
   * string's buffer once an append expands it.
   */
  public byte[] getInternal(){
    return m_rep;
  }

  /**
   * Only the low 8 bits of symbol are kept. The buffer is expanded first when it is full.
   */
  public ASCIIString append(int symbol){
    if(m_len == m_rep.length){
      expand();
    }
    m_rep[m_len] = (byte)symbol;
    m_len++;
    return this;
  }

  public ASCIIString append(byte[] symbols){
    return append(symbols, 0, symbols.length);
  }

  public ASCIIString append(byte[] symbols, int offset, int len){
    if(symbols == null || len == 0){
      return this;
    }

    // Loops because a single expand may not give enough room for a large append.
    while(m_len + len > m_rep.length){
      expand();
    }

    System.arraycopy(symbols, offset, m_rep, m_len, len);
    m_len += len;
    return this;
  }

  public ASCIIString append(ASCIIString buf){
    if(buf == null){
      return this;
    }

    return append(buf, 0, buf.m_len);
  }

  public ASCIIString append(ASCIIString buf, int offs, int len){
    if(buf == null){
      return this;
    }

    return append(buf.m_rep, offs, len);
  }

  public ASCIIString append(String buf){
    if(buf == null){
      return this;
    }

    try{
      return append(buf.getBytes("ISO8859_1"));
    }catch(Exception ex){
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Unlike String.concat, this changes this instance and returns it.
   */
  public ASCIIString concat(ASCIIString buf){
    return append(buf);
  }

  public ASCIIString concat(String buf){
    return append(buf);
  }

  /**
   * Removes only trailing space, tab, CR and LF, by lowering the length. An all-whitespace string
   * ends with length 0.
   */
  public ASCIIString trim(){
    int p = m_len-1;
    for(; p>=0 && (m_rep[p] == 32 || m_rep[p] == 9 ||
      m_rep[p] == 13 || m_rep[p] == 10); p--){}
      m_len = p+1;
      return this;
  }

  public ASCIIString trimHead(){
    int head = 0;
    for(; head < m_len && (m_rep[head] == 32 || m_rep[head] == 9 ||
      m_rep[head] == 13 || m_rep[head] == 10); head++){}

      if(head > 0){
        if(head == m_len){
          m_len = 0;
          return this;
        }else{
          // Shifts the kept bytes down to index 0 in place. arraycopy copies overlapping ranges as
          // if through a temporary array.
          System.arraycopy(m_rep, head, m_rep, 0, (m_len - head));
          m_len -= head;
        }
      }
      return this;
  }

  public ASCIIString trimEnds(){
    trim();
    trimHead();
    return this;
  }

  /**
   * Changes ASCII letters in place by adding 0x20 ('A' 65 becomes 'a' 97). Other bytes are
   * untouched.
   */
  public ASCIIString toLowerCase(){
    for(int i=0; i<m_len; i++){
      if(m_rep[i] >= 'A' && m_rep[i] <= 'Z'){
        m_rep[i] += 0x20;
      }
    }

    return this;
  }

  public ASCIIString toUpperCase(){
    for(int i=0; i<m_len; i++){
      if(m_rep[i] >= 'a' && m_rep[i] <= 'z'){
        m_rep[i] -= 0x20;
      }
    }
    return this;
  }

  /**
   * Each byte decodes to the char with the same unsigned value, so new ASCIIString(s.toString())
   * restores the same bytes.
   */
  public String toString(){
    try{
      return new String(m_rep, 0, m_len, "ISO8859_1");
    }catch(Exception ex){
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Sums each byte times HashFunction[n % 64], where n is its distance from the last byte. Bytes
   * are signed, so high bytes subtract. For "ab": 97*30 + 98*31 = 5948.
   */
  public int hashCode() {
    if( m_len == 0 ) {
      return 0;
    }

    int hash = 0;
    for( int i = 0, n = m_len - 1; i < m_len; i++, n-- ) {
      hash += m_rep[i] * HashFunction[n % HASH_F_TABLE_SIZE];
    }

    return hash;
  }

  public boolean equals(Object str){
    // Handle the null str.
    //
    if(str == null){
      return false;
    }

    // Handle converting string objects into an ASCIIString object.
    //
    if(str instanceof String){
      return equals(new ASCIIString((String)str));
    }

    // Begin real work.
    //
    ASCIIString s = (ASCIIString)str;

    // Only lengths and content are compared. Capacities may differ, and bytes past length() are
    // ignored.
    if(m_len != s.m_len){
      return false;
    }

    for(int i=0; i<m_len; i++){
      if(m_rep[i] != s.m_rep[i]){
        return false;
      }
    }

    return true;
  }

  /**
   * Bytes that differ must be a letter pair exactly 0x20 apart, e.g. 'A' (65) against 'a' (97). A
   * mismatch on a byte that ASCIIHelper.isAlpha rejects fails at once.
   */
  public boolean equalsIgnoreCase(ASCIIString s){
    if(s == null){
      return false;
    }

    if(m_len != s.m_len){
      return false;
    }

    for(int i=0; i<m_len; i++){
      if(m_rep[i] != s.m_rep[i]){
        if(!ASCIIHelper.isAlpha(m_rep[i])){
          return false;
        }
        if(m_rep[i] >= 'A' && m_rep[i] <= 'Z'){
          if(m_rep[i] != s.m_rep[i]-0x20){
            return false;
          }
        }else if(m_rep[i] >= 'a' && m_rep[i] <= 'z'){
          if(m_rep[i] != s.m_rep[i]+0x20){
            return false;
          }
        }
      }
    }
    return true;
  }

  public boolean startsWith(ASCIIString target){
    if(m_len < target.m_len){
      return false;
    }
    for(int i=0; i < target.m_len; i++){
      if(m_rep[i] != target.m_rep[i]){
        return false;
      }
    }
    return true;
  }

  /**
   * Writes just length() bytes, not the whole buffer.
   */
  public void writeTo(OutputStream out) throws IOException {
    out.write(m_rep, 0, m_len);
  }

  /**
   * Uppercases only the first byte, and only when it is 'a'–'z'.
   */
  public ASCIIString capitalize(){
    if((m_len > 0) && (m_rep[0] >= 'a') && (m_rep[0] <= 'z')){
      m_rep[0] -= 0x20;
    }

    return this;
  }

  public ASCIIString setCharAt(int pos, int c) throws StringIndexOutOfBoundsException{
    if(pos < 0 || pos >= m_len){
      throw new StringIndexOutOfBoundsException(pos);
    }

    m_rep[pos] = (byte)c;
    return this;
  }

  /**
   * Swaps m_len/2 mirrored pairs in place. With an odd length, the middle byte stays put.
   */
  public ASCIIString reverse(){
    int swaps = m_len /2;
    for (int i=0; i < swaps; i++){
      byte b = m_rep[i];
      int mirror = m_len-i-1;
      m_rep[i] = m_rep[mirror];
      m_rep[mirror] = b;
    }
    return this;
  }

  public static ASCIIString valueOf(int val){
    // Zero is handled apart because the digit loop would emit nothing for it. MIN_VALUE is handled
    // apart because -val would overflow back to itself.
    if(val == 0){
      return new ASCIIString("0");
    }
    if(val == Integer.MIN_VALUE){
      return new ASCIIString(String.valueOf(val));
    }

    ASCIIString s = new ASCIIString(8);
    boolean neg = false;

    if(val < 0){
      neg = true;
      val = -val;
    }

    // Digits come out least significant first, then the sign, and reverse puts them in order: -42
    // builds "24-" and returns "-42".
    while(val > 0){
      int ones = val % 10;
      s.append(0x30 + ones);
      val = val / 10;
    }

    if(neg){
      s.append('-');
    }

    return s.reverse();
  }

  /**
   * Uses the same scheme as the int version, with 16 bytes of initial room.
   */
  public static ASCIIString valueOf(long val){
    if(val == 0){
      return new ASCIIString("0");
    }
    if(val == Long.MIN_VALUE){
      return new ASCIIString(String.valueOf(val));
    }

    ASCIIString s = new ASCIIString(16);
    boolean neg = false;

    if(val < 0){
      neg = true;
      val = -val;
    }

    while(val > 0){
      int ones = (int)(val % 10);
      s.append(0x30 + ones);
      val = val / 10;
    }

    if(neg){
      s.append('-');
    }

    return s.reverse();
  }

  /**
   * True only for one or more digits 0–9. A leading '-' gives false even though toInteger accepts
   * it.
   */
  public boolean isInteger(){
    if(m_len == 0){
      return false;
    }

    for(int i=0; i<m_len; i++){
      if(m_rep[i] < '0' || m_rep[i] > '9'){
        return false;
      }
    }
    return true;
  }

  /**
   * Accumulates the value as a negative number and negates it at the end, because the negative
   * range reaches one further. limit is the most negative value allowed for the sign, and multmin
   * = limit / 10 catches overflow before the multiply.
   */
  public int toInteger(){
    if(m_len == 0){
      throw new NumberFormatException("empty string");
    }

    int result = 0;
    boolean negative = false;
    int i = 0, max = m_len;
    int limit;
    int multmin;
    int digit;

    if(m_len > 0) {
      if(m_rep[0] == '-') {
        negative = true;
        limit = Integer.MIN_VALUE;
        i++;
      } else {
        limit = -Integer.MAX_VALUE;
      }
      multmin = limit / 10;
      if(i < max) {
        if(!ASCIIHelper.isDigit(m_rep[i])){
          throw new NumberFormatException(toString());
        }

        digit = m_rep[i++] - '0';
        result = -digit;
      }
      while(i < max) {
        // Accumulating negatively avoids surprises near MAX_VALUE
        //
        if(!ASCIIHelper.isDigit(m_rep[i])){
          throw new NumberFormatException(toString());
        }

        digit = m_rep[i++] - '0';
        // For "2147483648", nine digits give -214748364, which equals multmin, so the multiply
        // goes ahead to -2147483640. The check below then rejects digit 8, because the result
        // would pass limit -2147483647.
        if(result < multmin){
          throw new NumberFormatException(toString());
        }

        result *= 10;
        if(result < limit + digit){
          throw new NumberFormatException(toString());
        }

        result -= digit;
      }
    } else {
      throw new NumberFormatException(toString());
    }
    if(negative) {
      // A lone "-" leaves i at 1 with no digits read, so it is rejected.
      if(i > 1){
        return result;
      }else{
        throw new NumberFormatException(toString());
      }
    } else { // Unary minus of highest negative value fails
      return -result;
    }
  }

  /**
   * Orders by the first differing byte as a signed value, so bytes 0x80–0xFF sort before ASCII. If
   * one string is a prefix of the other, the shorter comes first, e.g. "ab" against "abc" returns
   * -1.
   */
  public int compareTo(Object o){
    ASCIIString other = (ASCIIString)o;

    for(int i=0; i<m_len && i<other.m_len; i++){
      int diff = m_rep[i] - other.m_rep[i];
      if(diff < 0 || diff > 0){
        return diff;
      }
    }

    return m_len - other.m_len;
  }

  /**
   * Lowercase hex digits, indexed by a nibble value.
   */
  private static final int[] digits = {
      '0', '1', '2', '3',
      '4', '5', '6', '7',
      '8', '9', 'a','b',
      'c', 'd', 'e', 'f'
     };

  /**
   * Capacity of the first allocation when the buffer is empty.
   */
  private static final int NEW_CHUNK_SIZE = 1024;

  /**
   * Builds a new string in which bytes 0x20–0x7E stay as they are and every other byte becomes
   * "[hh]" in lowercase hex, e.g. 0x0A gives "[0a]".
   */
  public ASCIIString dumpHex(){
    ASCIIString out = new ASCIIString();
    for(int i=0; i<m_len; i++){
      // Adding 256 and masking turns the signed byte into 0–255, so both nibble lookups stay in
      // range.
      int b = (m_rep[i]+256) & 0x000000FF;
      if(b >= 0x20 && b <= 0x7E){
        out.append(b);
      }else{
        out.append('[');
        out.append(digits[b>>>4]); //High order bits
        out.append(digits[b & 0x0F]);//Low order bits
        out.append(']');
      }
    }

    return out;
  }

  // private methods
  private void expand(){
    // Grows from 0 to 1024 bytes, then four-fold each time (1024, 4096, 16384). Only the first
    // m_len bytes are copied.
    int newSize = m_rep.length == 0 ? //0 is the initial
    NEW_CHUNK_SIZE :
      m_rep.length << 2;

      byte[] t = new byte[newSize];
      System.arraycopy(m_rep, 0, t, 0, m_len);
      m_rep = t;
  }

  /**
   * 64 weights. Positions more than 63 bytes from the end reuse them cyclically.
   */
  private static final int HASH_F_TABLE_SIZE = 0x40;

  private static final int[] HashFunction =
    new int[HASH_F_TABLE_SIZE];

  static {
    for(int i=0; i < HASH_F_TABLE_SIZE; i++){
      // Each weight is 31 XOR i, giving values within 0–63, e.g. 31 for i=0, 30 for i=1 and 63 for
      // i=32.
      HashFunction[i] = (0x1f ^ i);
    }
  }

  /**
   * The two strings differ only in their last byte, so equals prints false.
   */
  public static void main(String[] args){
    ASCIIString s1 = new ASCIIString("hello1");
    ASCIIString s2 = new ASCIIString("hello2");

    System.out.println(s1.equals(s2));
    System.out.println(s1.equalsIgnoreCase(s2));
  }
}
