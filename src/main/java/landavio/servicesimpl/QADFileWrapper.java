/*
 * Pairs a journal file with its sequence number so listings can be sorted; ordering and equality
 * look only at the number, so ascending sort puts the lowest-numbered file first.
 */
package landavio.servicesimpl;

import java.io.File;

class QADFileWrapper implements Comparable
 {
	File file;
	int seqNum;

	QADFileWrapper(File file, int seqNum)
	 {
		this.file = file;
		this.seqNum = seqNum;
	 }

	public int compareTo(Object obj)
	 {
		int otherSeq = ((QADFileWrapper) obj).seqNum;
		return
		 QADJournal.isMyIntLessThan(seqNum, otherSeq) ?
		 -1 : QADJournal.isMyIntGreater(seqNum, otherSeq) ? 1 : 0;
	 }

	public boolean equals(Object obj)
	 {
		return
		 (((QADFileWrapper) obj).seqNum == seqNum);
	 }

	public String toString()
	 {
		return (file == null ? Integer.toString(seqNum) :
				file.getAbsolutePath());
	 }
	void delete()
	{
		file.delete();
	}
 }
