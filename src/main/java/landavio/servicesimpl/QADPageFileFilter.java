package landavio.servicesimpl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter class which accepts only non-directory files
 *  whose names carry a valid sequence number for the journal.
 */
class QADPageFileFilter implements FilenameFilter
 {
	private QADJournal m_journal;

	QADPageFileFilter(QADJournal journal)
	 { m_journal = journal; }

	public boolean accept(File pathname, String name)
	 {
		if(new File(pathname, name).isDirectory() || (name == null))
		 { return(false); }

		return(m_journal.getSeqNumFromFileName(name) >= 0);
	 }
 }
