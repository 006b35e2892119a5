package landavio.xml;

import landavio.ElementEvent;
import landavio.ElementListener;
import landavio.Log;

/**
 * Listener identifing elements that have changed and whose parent we control 
 */
class MyListener implements ElementListener {

	// our target holding this object
	CachingXMLSerializableElement m_target;

	// log to write to
	Log m_log;
	MyListener(CachingXMLSerializableElement target, Log log) {
		m_target = target;
		m_log = log;
	}

	// doc in parent
	public void elementChanged(ElementEvent e) {
		// Identity check: events for any other element are ignored.
		if (e.getTargetElement() == m_target) {
			try {
				// If this throws, the cached object keeps its previous value and the caller of
				// elementChanged sees no exception.
				m_target.updateObject();
			} catch(SigXMLSerializationException ex) {
				// log and swallow
				m_log.error(ex);
			}
		}
	}

}
