package landavio.store;

/**
 * Thrown when the header for a particular block is found to be corrupt
 */
public class BlockHeaderCorruptedException extends StoreCorruptException
{
	BlockHeaderCorruptedException(int blockId)
	{
		// The message names the block, e.g. "Block 7 has header corruption".
		super("Block " + blockId + " has header corruption");
	}
}
