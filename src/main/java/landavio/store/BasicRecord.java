/*
 * Holds one stored record: its numeric id, a private copy of its bytes, and where it sits in the
 * block store, namely a starting block id and offset, a last block id and offset, and a length.
 * The position fields can be set only from this package, through the setters or copyFrom. Records
 * sort by id alone, so collections of them come out in ascending id order whatever their position.
 */
package landavio.store;

/**
 * Simple read record
 * 
 */
public class BasicRecord implements IReadRecord, Comparable
{
    long    m_recordId;
    int  m_blockId;
    int  m_blockOffset;
    byte[]      m_recordData;
    int  m_lastBlockId;
    int  m_lastBlockOffset;
    int  m_recordLength;
    
    public BasicRecord()
    {
    }
    
    /**
     * Copies the record id of another record
     *
     */
    public BasicRecord(IReadRecord rec)
    { 
        // Only the id is taken, so the data stays null and every position field stays zero.
        this.m_recordId = rec.getRecordId();
    }

    /**
     * Parse the record data and any of the fields
     * 
     * @param recordData - the data for this record
     */
    public void parseRecord(byte[] recordData, int offset, int length) throws ParseException
    { 
        // The slice is copied so that later changes to the caller's buffer leave this record
        // alone; offset 4 with length 10 copies source bytes 4 to 13.
        m_recordData = new byte[length];
        System.arraycopy(recordData, offset, m_recordData, 0, length);
    }
    public void setRecordId(long recordId) 
    { 
        this.m_recordId = recordId;  
    }
    public long getRecordId()
    { 
        return this.m_recordId; 
    }
    public byte[] getRecordData()
    { 
        // Returns the internal array itself, which is null until parseRecord has run.
        return m_recordData; 
    }
    void setBlockId(int blockId)
    {
        m_blockId = blockId;
    }
    void setBlockOffset(int blockOffset)
    {
        m_blockOffset = blockOffset;
    }
    int getBlockId()
    {
        return m_blockId;
    }
    int getBlockOffset()
    {
        return m_blockOffset;
    }
    int getLastBlockId()
    {
        return m_lastBlockId;
    }
    int getLastBlockOffset()
    {
        return m_lastBlockOffset;
    }
    int getRecordLength()
    {
        return m_recordLength;
    }
    void setLastBlockId(int lastBlockId)
    {
        m_lastBlockId = lastBlockId;
    }
    void setLastBlockOffset(int blockOffset)
    {
        m_lastBlockOffset = blockOffset;
    }
    void setRecordLength(int length)
    {
        m_recordLength = length;
    }
    void copyFrom(BasicRecord otherRecord)
    {
        // Position and length are copied, but the data bytes are not.
        this.m_recordId = otherRecord.getRecordId();
        this.m_recordLength = otherRecord.getRecordLength();
        this.m_blockId = otherRecord.getBlockId();
        this.m_blockOffset = otherRecord.getBlockOffset();
        this.m_lastBlockId = otherRecord.getLastBlockId();
        this.m_lastBlockOffset = otherRecord.getLastBlockOffset();
    }
    public String toString()
    {
        return new StringBuffer()
            .append(super.toString())
            .append(";m_recordId=").append(this.m_recordId)
            .append(";m_recordLength=").append(this.m_recordLength)
            .append(";m_blockId=").append(this.m_blockId)
            .append(";m_blockOffset=").append(this.m_blockOffset)
            .append(";m_lastBlockId=").append(this.m_lastBlockId)
            .append(";m_lastBlockOffset=").append(this.m_lastBlockOffset)            
            .toString();
    }

    public int compareTo(Object other) throws ClassCastException
    {
        // Anything that is not a BasicRecord fails this cast with ClassCastException.
        BasicRecord otherRecord = (BasicRecord)other;
        long thisKey = this.m_recordId;
        long otherId = otherRecord.getRecordId();
        // Comparing with less-than and greater-than rather than subtracting keeps a long
        // difference from being narrowed to int; ids 5 and 9 give -1.
        if (thisKey < otherId)
            return -1;
        if (thisKey > otherId)
            return 1;
        return 0;
    }


}
