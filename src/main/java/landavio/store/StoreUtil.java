package landavio.store;

/**
 * This class contains static utility methods.
 *
 */

class StoreUtil {

  /**
   * If true show debug output.
   */

  public static boolean DEBUG = false;

  /**
   * This object defines the read lock, using this lock indicates a record will be read.
   */

  public static final Object READ_LOCK = new Object();

  /**
   * This object defines the write lock, using this lock indicates a record will be written.
   */

  public static final Object WRITE_LOCK = new Object();

  /**
   * This object is used to lock changes to a blocks used in the data file.
   */
  
  public static final Object MASTER_LOCK = new Object();

  /**
   * Read a boolean from a byte array.
   *
   * @param buf a byte array
   * @param offset the offset in the byte array where the boolean is located
   */

  static final boolean readBoolean(byte[] buf,int offset){
    // True is stored as the byte -1 (0xFF); every other byte value, including 1, reads back as
    // false.
    return buf[offset] == -1;
  }

  /**
   * Write a boolean into a byte array.
   *
   * @param buf a byte array
   * @param val the boolean value
   * @param offset the offset in the byte array where the boolean
   * should be written
   */

  static final void writeBoolean(byte[] buf,int offset,boolean val){
    if (val){
      buf[offset] = -1;
    }
    else{
      buf[offset] = 0;
    }
  }

  /**
   * Read a short from a byte array.
   *
   * @param buf a byte array
   * @param offset the offset in the byte array where the short is located
   */

  static final short readShort(byte[] buf,int offset){
    // Big-endian. The high byte is left unmasked because its sign extension only reaches bits
    // above 16, which the short cast drops. The low byte must be masked. Example: 0x12, 0xFF gives
    // 0x12FF.
    return (short)(((buf[offset] << 8)) | (buf[offset+1] & 0xff));
  }

  /**
   * Write a short into a byte array.
   *
   * @param buf a byte array
   * @param val the short value
   * @param offset the offset in the byte array where the short
   * should be written
   */

  static final void writeShort(byte[] buf,int offset,short val){
    // Writes the most significant byte first, which is the order readShort expects.
    buf[offset] = (byte)((val >> 8) & 0XFF);
    buf[offset + 1] = (byte)(val & 0XFF);
  }

  /**
   * Read an int from a byte array.
   *
   * @param buf a byte array
   * @param offset the offset in the byte array where the int is located
   */

  static final int readInt(byte[] buf,int offset){
    // Big-endian. Every byte is masked so a negative byte cannot set higher bits. Example: 0x00
    // 0x00 0x01 0x00 gives 256.
    return (((buf[offset] & 0xff) << 24) |
      ((buf[offset+1] & 0xff) << 16) |
      ((buf[offset+2] & 0xff) << 8) |
      (buf[offset+3] & 0xff));
  }

  /**
   * Write an int into a byte array.
   *
   * @param buf a byte array
   * @param val the int value
   * @param offset the offset in the byte array where the int
   * should be written
   */

  static final void writeInt(byte[] buf,int offset,int val){
    // Writes four bytes, most significant first, matching readInt.
    buf[offset] = (byte)((val >> 24) & 0xff);
    buf[offset + 1] = (byte)((val >> 16) & 0xff);
    buf[offset + 2] = (byte)((val >> 8) & 0xff);
    buf[offset + 3] = (byte)(val & 0xff);
  }

  /**
   * Read a long from a byte array.
   *
   * @param buf a byte array
   * @param offset the offset in the byte array where the long is located
   */

  static final long readLong(byte[] buf,int offset){
    // The low word is masked to unsigned before the add, or a negative low word would subtract
    // from the high word. Example: high 0 and low -1 give 4294967295.
    return ((long)readInt(buf,offset) << 32) + (readInt(buf,offset + 4) & 0xFFFFFFFFL);
  }

  /**
   * Write an long into a byte array.
   *
   * @param buf a byte array
   * @param val the long value
   * @param offset the offset in the byte array where the long
   * should be written
   */

  static final void writeLong(byte[] buf,int offset,long val){
    // Writes eight bytes, most significant first, matching readLong.
    buf[offset] = (byte)((val >> 56) & 0XFF);
    buf[offset + 1] = (byte)((val >> 48) & 0XFF);
    buf[offset + 2] = (byte)((val >> 40) & 0XFF);
    buf[offset + 3] = (byte)((val >> 32) & 0XFF);
    buf[offset + 4] = (byte)((val >> 24) & 0XFF);
    buf[offset + 5] = (byte)((val >> 16) & 0XFF);
    buf[offset + 6] = (byte)((val >> 8) & 0XFF);
    buf[offset + 7] = (byte)(val & 0XFF);
  }

}
