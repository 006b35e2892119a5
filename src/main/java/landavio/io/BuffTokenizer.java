/*
 * Splits a byte range into tokens. A token is a maximal run of non-delimiter bytes decoded as
 * ASCII, and each delimiter byte is a one-byte token of its own. setDelims and setBuffer must be
 * called before increment. increment advances one token and records its type, text and delimiter
 * index for the getters.
 */
package landavio.io;

/**
* Tokenizes byte buffers over single-byte delimiters
*/
public class BuffTokenizer {
   public static final int TOKEN	= 0;
   public static final int DELIM	= 1;

   private byte[]	m_delims = null;
   private boolean	m_returnDelims = false;

   private byte[]	m_bytes = null;
   private int		m_next = 0;
   private int		m_last = 0;
   
   private int		m_tokenType = -1;
   private int		m_delimIndex = -1;
   private String	m_token = null;

   //Setters/getters
   public void setDelims(byte[] delims) {
      m_delims = delims;
   }
   
   public void setReturnDelims(boolean returnDelims) {
      m_returnDelims = returnDelims;
   }
   
   public boolean isReturnDelims() {
      return m_returnDelims;
   }

   /**
    * Covers the buffer's tail-to-head region and shares its array; the Buffer's own tail does not
    * move.
    */
   public void setBuffer(Buffer b) {
      setBuffer(b.bytes, b.tail, b.length());
   }
   
   public void setBuffer(byte[] bytes, int start, int len) {
      m_bytes = bytes;
      m_next = start;
      m_last = start + len;
   }
   
   public int nextTokenType() {
      return m_tokenType;
   }
   
   //Actual Methods
   public boolean increment() {
      boolean ret = incrementImpl();
      
      if (!m_returnDelims)
         while (ret && m_tokenType == DELIM)
            ret = incrementImpl();
            
      return ret;
   }
   
   private boolean incrementImpl() {
      // At the end it returns false and leaves the previous token's state as it was.
      if (m_next == m_last)
         return false;
         
      m_delimIndex = delimIndex(m_bytes[m_next]);
         
      if (m_delimIndex > -1) {
         m_next++;
         m_tokenType = DELIM;
         return true;
      }
      
      //if we got here, we have an actual token
      int start = m_next;
      while (m_next < m_last && !isDelim(m_bytes[m_next]))
         m_next++;
         
      m_token = ASCIIHelper.bytesToString(m_bytes, start, m_next - start);
      m_tokenType = TOKEN;

      return true;
   }
   
   public int getDelimIndex() {
      return m_delimIndex;
   }
   
   public byte getDelim() {
      // Throws if the last token was not a delimiter, since m_delimIndex is then -1.
      return m_delims[m_delimIndex];
   }
   
   public String getToken() {
      return m_tokenType == DELIM ? ((char) getDelim() + "") : m_token;
   }
   
   private boolean isDelim(byte b) {
      return delimIndex(b) != -1;
   }
   
   private int delimIndex(byte b) {
      for (int i = 0; i < m_delims.length; i++)
         if (m_delims[i] == b)
            return i;
      
      return -1;
   }
}
