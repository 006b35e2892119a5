package landavio.chat;

/**
 * This class is used to describe an entry in the messenger's Watch List
 */
public class WatchListEntry {

        private String m_pid;
        private String m_fullName;

        public WatchListEntry (String pid, String fullName) {
            m_pid = pid;
            m_fullName = fullName;
        }

        public String getPid () {
            return m_pid;
        }

        public String getFullName () {
            return m_fullName;
        }

        /**
         * Shows the full name when it is non-null and non-empty, otherwise the pid, so an entry
         * with a blank name still shows something.
         */
        public String toString () {
            if (m_fullName != null && m_fullName.length() > 0)
                return m_fullName;
            else
                return m_pid;
        }
}
