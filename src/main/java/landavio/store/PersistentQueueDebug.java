package landavio.store;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * <p>
 * Debug wrapper for persistent queue store control section checking and viewing
 * </p>
 */
class PersistentQueueDebug
{
	/** the store we're debugging */
	String m_storeName;
	
	/**
	 * Main method that will get us going
	 *
	 * @param argv command line (the store base name)
	 */
	public static void main(String argv[])
	{
		// The program exits with status 1 when no base name is given.
		if (argv.length < 1)
		{
			System.out.println("Usage: PersistentQueueDebug <store base name>");
			System.exit(1);
		}
		new PersistentQueueDebug(argv[0]);
	}

	/**
	 * <p>
	 * Creates a new debugger and prints the control information of the store
	 * </p>
	 *
	 * @param storeName which store we're checking out
	 */
	public PersistentQueueDebug(String storeName)
	{
		try
		{
			m_storeName = storeName;
			// The record locator store is <base>RL.dat and the store itself is <base>.dat; both
			// are opened read-only.
			File rlFile = new File(storeName + "RL.dat");
			File storeFile = new File(storeName + ".dat");
			// shouldn't need to be writeable for this part
			RandomAccessFile store = new RandomAccessFile(storeFile, "r");
			RandomAccessFile rl = new RandomAccessFile(rlFile, "r");
			
			// show the RL control section by reading it directly
			// size comes from the end of the ControlSection
			int headerEnd = 87;
			byte[] header = new byte[headerEnd];
			System.out.println("Record Locator Control Information:");
			int offset = 0;
			// This skips the 16-byte block header. The 87 bytes read are block 0's control header,
			// laid out as in ControlSection.
			rl.seek(16);	// start after block header
			rl.read(header);
			// read in the block size
			int blockSize = StoreUtil.readInt(header, offset); offset += 4;
			// read in the extent size
			int extentSize = StoreUtil.readInt(header, offset); offset += 4;
			// read in the max size
			int maxSize = StoreUtil.readInt(header, offset); offset += 4;
			int minSize = StoreUtil.readInt(header, offset); offset += 4;
			int currentSize = StoreUtil.readInt(header, offset); offset += 4;
			boolean allowExpansion = StoreUtil.readBoolean(header, offset);
			offset ++;
			// read in session ID (its length is a single byte)
			int sessionIdLen = header[offset]; offset ++;
			String sessionId = new String(header, offset, sessionIdLen);
			offset += sessionIdLen;
			
			System.out.println("\tBlock Size\t\t" + blockSize);
			System.out.println("\tExtent Size\t\t" + extentSize);
			System.out.println("\tMax Size\t\t" + maxSize);
			System.out.println("\tMin Size\t\t" + minSize);
			System.out.println("\tCurrent Size\t\t" + currentSize);
			System.out.println("\tAllow Expansion?\t" + allowExpansion);
			System.out.println("\tSession ID Length\t" + sessionIdLen);
			System.out.println("\tSession ID\t\t" + sessionId);
			
			// same for the actual store file
			System.out.println("Store Control Information:");
			// The store file uses the same 16-byte skip and header layout.
			store.seek(16);
			store.read(header);
			offset = 0;
			// read in the block size
			blockSize = StoreUtil.readInt(header, offset); offset += 4;
			// read in the extent size
			extentSize = StoreUtil.readInt(header, offset); offset += 4;
			// read in the max size
			maxSize = StoreUtil.readInt(header, offset); offset += 4;
			minSize = StoreUtil.readInt(header, offset); offset += 4;
			currentSize = StoreUtil.readInt(header, offset); offset += 4;
			allowExpansion = StoreUtil.readBoolean(header, offset);
			offset ++;
			// read in session ID length
			sessionIdLen = header[offset]; offset ++;
			
			System.out.println("\tBlock Size\t\t" + blockSize);
			System.out.println("\tExtent Size\t\t" + extentSize);
			System.out.println("\tMax Size\t\t" + maxSize);
			System.out.println("\tMin Size\t\t" + minSize);
			System.out.println("\tCurrent Size\t\t" + currentSize);
			System.out.println("\tAllow Expansion?\t" + allowExpansion);
		}
		catch (Exception e)
		{ e.printStackTrace(); }
	}
}
