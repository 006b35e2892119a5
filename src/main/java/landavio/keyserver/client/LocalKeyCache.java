package landavio.keyserver.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import landavio.security.AESPRNG;
import landavio.security.Cipher;
import landavio.security.SHA1;

/**
 * Local file cache of 128-bit keys, stored encrypted under a per-file key.
 */
public class LocalKeyCache
{
	private static LocalKeyCache s_cache   = null;
	private static String        s_cacheName;
	private RandomAccessFile     m_fileCache;
	private SHA1                 m_hash;
	private byte[]               m_fileKey = new byte[KEY_LENGTH];
	private Cipher               m_cipher;

	private static final int     KEY_LENGTH = 16;

	// record layout
	private static final int     KEY_BLOCK   = 3*KEY_LENGTH;
	private static final int     FIRST_BUCKET = 49;
	private static final int     NUM_BUCKETS  = 256;
	private static final int     RECORD_SIZE  = 1+20+KEY_BLOCK+8+4;
	private static final int     NEXT_RECORD_SLOT = FIRST_BUCKET+4*NUM_BUCKETS;

    private static final byte[] s_zero = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	/**
	 * LocalKeyCache is a singleton.
	 */
	private LocalKeyCache() throws IOException
	{
		open(s_cacheName);
		m_hash = new SHA1();
        m_cipher = Cipher.getInstance("AES",new AESPRNG());
	}

	public static void setCacheName(String s)
	{
		s_cacheName = s;
	}

	public static LocalKeyCache openCache() throws UnableToOpenCache
	{
		if (s_cache == null) {
			try {
				s_cache = new LocalKeyCache();
			} catch (IOException e) {
				throw new UnableToOpenCache(e);
			}
		}
		return s_cache;
	}

	public static void closeCache()
	{
		if (s_cache != null) {
			s_cache.close();
			s_cache = null;
		}
	}

	public void close()
	{
		try {
			if (m_fileCache != null) {
				m_fileCache.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Add a User/Qualifier/SubjectName and associated key material (must be 128 bits). The expiration
	 * is in milliseconds from the epoch, or 0 if the entry has no expiration time.
	 * <br><br>The <tt>qualifier</tt> may be null.
	 */
	public void addRecord(String user, String qualifier, String subject, long expiration, byte[] key)
		throws UnableToAddRecord
	{
		try {
			if (key.length != KEY_LENGTH) {
				throw new UnableToAddRecord("key is not 128 bits");
			}

			byte[] keyId  = computeKeyId(user, qualifier, subject);
			int bucket = keyId[keyId.length-1] & 0xff;
			int slot   = readNextRecord();
			int hd     = readBucketHeader(bucket);
			boolean rc = false;

			if (hd != 0) {
				// walk the bucket list: reuse a reclaimed or matching record or append at the end
				byte[] x = new byte[20];
				while (hd != 0) {
					moveTo(hd);
					byte b = m_fileCache.readByte();
					// search for first reclaimed record
					if ((b&1) == 1) {
						slot = hd;
						rc   = true;
						break;
					}
					// replace an existing record for the same key id
					m_fileCache.read(x);
					if (equalIds(keyId,x)) {
						slot = hd;
						rc   = true;
						break;
					}
					moveTo(hd+RECORD_SIZE-4);
					int next = m_fileCache.readInt();
					if (next == 0) {
						moveTo(hd+RECORD_SIZE-4);
						m_fileCache.writeInt(slot);
						break;
					}
					hd = next;
				}
			} else {
				// write bucket header into file
				writeBucketHeader(bucket, slot);
			}
			writeRecord(slot, keyId, expiration, key, rc);
			if (!rc) {
				// need to update NEXT_RECORD_SLOT field as well
				updateNextRecord(slot);
			}
		} catch (IOException e) {
			throw new UnableToAddRecord("IO error: " + e.toString());
		}
	}

	/**
	 * Given a user/qualifier/subject, return the associated key material or
	 * null if there is no key stored for the given key identifier.
	 */
	public byte[] findKey(String user, String qualifier, String subject) throws IOException
	{
		byte[] keyId = computeKeyId(user,qualifier,subject);
		int index    = keyId[keyId.length-1] & 0xff;
		int hd       = readBucketHeader(index);

		if (hd == 0) {
			return null;
		}
		byte[] x  = new byte[20];
		while (hd != 0) {
			moveTo(hd);
			byte b = m_fileCache.readByte();
			if ((b&1) == 0) {
				m_fileCache.read(x);
				if (equalIds(keyId,x)) {
					byte[] q = new byte[KEY_BLOCK];
					m_fileCache.read(q);
					long t = m_fileCache.readLong();
					if (t != 0) {
						// Record has an expiration time so we check it
						if (hasExpired(t)) {
							// reclaim it and go on down the bucket, where a fresh record may follow
							reclaimRecord(hd);
							moveTo(hd+RECORD_SIZE-4);
							hd = m_fileCache.readInt();
							continue;
						}
					}
					m_cipher.init(1,m_fileKey);
					return m_cipher.transform(q);
				}
			}
			moveTo(hd+RECORD_SIZE-4);
			hd = m_fileCache.readInt();
		}
		return null;
	}

	private boolean hasExpired(long expiration)
	{
		return expiration <= System.currentTimeMillis();
	}

	private void reclaimRecord(int index) throws IOException
	{
		moveTo(index);
		m_fileCache.writeByte(1);
		m_fileCache.write(s_zero,0,20); // clear keyId
		m_fileCache.write(s_zero,0,KEY_BLOCK);
	}

	private byte[]	computeKeyId(String user, String qualifier, String subject)
	{
		m_hash.update(user.getBytes());
		m_hash.update(subject.getBytes());
		if (qualifier != null) {
			m_hash.update(qualifier.getBytes());
		}
		return m_hash.doFinal(null,0,0);
	}

	private void writeRecord(int index, byte[] keyId, long expiration, byte[] key, boolean isReclaimedSlot)
		throws IOException
	{
		moveTo(index);
		m_fileCache.writeByte(0);
		m_fileCache.write(keyId,0,20);
		m_cipher.init(0, m_fileKey);
		byte[] p = m_cipher.transform(key);
		m_fileCache.write(p,0,KEY_BLOCK);
		m_fileCache.writeLong(expiration);
		if (!isReclaimedSlot) {
			m_fileCache.writeInt(0);
		}
	}

	private void moveTo(int l) throws IOException
	{
		m_fileCache.seek(l);
	}

	private int readNextRecord() throws IOException
	{
		moveTo(NEXT_RECORD_SLOT);
		return m_fileCache.readInt();
	}

	private int readBucketHeader(int index) throws IOException
	{
		int i = FIRST_BUCKET+index*4;
		moveTo(i);
		return m_fileCache.readInt();
	}

	private void writeBucketHeader(int index, int headValue) throws IOException
	{
		int i = FIRST_BUCKET+index*4;
		moveTo(i);
		m_fileCache.writeInt(headValue);
	}

	private void updateNextRecord(int record) throws IOException
	{
		int i = record+RECORD_SIZE;
		moveTo(NEXT_RECORD_SLOT);
		m_fileCache.writeInt(i);
	}

	private void open(String cacheFileName) throws IOException
	{
		File f 	= new File(cacheFileName);
		boolean n = !f.exists();
		if (n) {
			f.createNewFile();
		}
		m_fileCache = new RandomAccessFile(f,"rw");
		if (n) {
			createNewCache();
		} else {
			moveTo(0);
			int z = m_fileCache.readByte()&1;
			if (z == 1) {
				// flag set: skip the key block without loading the file key
				byte[] x = new byte[KEY_BLOCK];
				m_fileCache.read(x);
			} else {
				m_fileCache.read(m_fileKey);
			}
		}
	}

	private void createNewCache() throws IOException
	{
		m_fileCache.seek(0);
		m_fileCache.writeByte(0);

		AESPRNG prng = new AESPRNG();
		prng.nextBytes(m_fileKey);
		m_fileCache.write(m_fileKey); // store file key

		// write bucket slots
		moveTo(FIRST_BUCKET);
		for (int i = 0; i < NUM_BUCKETS; i++) {
			m_fileCache.writeInt(0);
		}
		// now write record slot index
		m_fileCache.writeInt(NEXT_RECORD_SLOT+4);
	}

	private static boolean equalIds(byte[] a, byte[] b)
	{
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	private static void debug ( String d ) {
		System.out.println ( "DEBUG: " + d );
	}

}
