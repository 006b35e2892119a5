package landavio.store;

/**
 * Thrown when the data for a particular block is found to be corrupt
 */
public class BlockDataCorruptedException extends StoreCorruptException
{
	BlockDataCorruptedException(int blockId)
	{
		// The message names the block, e.g. "Block 7 has data corruption".
		super("Block " + blockId + " has data corruption");
	}
}
