/*
 * Hands out one shared WordFBSLLEntry per word and creates it on first request; every call is
 * synchronized.
 */
package landavio.util;

import java.util.HashMap;

class RecentWordCache {

	private HashMap m_map;
	private FBSLL m_ll;

	RecentWordCache(int maxCapacity) {
		m_ll = new FBSLL(maxCapacity);
		m_map = new HashMap(maxCapacity);
	}
		
	synchronized WordFBSLLEntry get(String word) {
		WordFBSLLEntry ret = (WordFBSLLEntry)m_map.get(word);
		if (ret == null) {
			ret = new WordFBSLLEntry(word);
			m_map.put(word, ret);
			WordFBSLLEntry nuked = (WordFBSLLEntry)m_ll.insert(ret);
			// An entry returned by insert is removed from the map, which keeps the map and the
			// list in step.
			if (nuked != null)
				m_map.remove(nuked.word);
		} else {
			m_ll.touch(ret);
		}
		return ret;
	}
}
