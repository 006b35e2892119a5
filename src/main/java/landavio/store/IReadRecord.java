package landavio.store;

/**
 * <p>
 * Maps out what's needed to implement a class that can be read from a store as a record.
 * </p>
 */
public interface IReadRecord
{
	/**
	 * <p>
	 * This method is implemented by the developer using the store so that
	 * the data read in from the store can be parsed by that data structure
	 * holder in this interface method.
	 * </p>
	 *
	 * @param data The byte array data that is being read in
	 * @param offset the 0-based address at which we read the data
	 * @param len the number of bytes we are to actually read
	 * @throws ParseException if something goes wrong parsing the data
	 */
	public void parseRecord(byte[] data, int offset, int len) throws ParseException;

	/**
	 * <p>
	 * Sets the record ID in the object.
	 * </p>
	 *
	 * @param num the ID of the record
	 */
	public void setRecordId(long num);

	/**
	 * <p>
	 * Retrieves the record ID number.
	 * </p>
	 *
	 * @return the <code>long</code> equivalent of the record ID that this object represents
	 */
	public long getRecordId();
}
