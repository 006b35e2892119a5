/*
 * Maps class names to SigSerObjectFactory instances. In thread-safe mode writes are copy-on-write:
 * each change builds a new HashMap under m_lock and publishes it through the volatile m_map, so
 * get and containsMapping read a snapshot without locking. Otherwise the one map is changed in
 * place.
 */
package landavio.sigobj;

import java.util.HashMap;
import java.util.Map;

public class SigSerObjectFactoryMap
{
	private volatile Map	m_map;
	private final boolean	m_threadSafe;
	private final Object	m_lock;

	public SigSerObjectFactoryMap(SigSerObjectFactoryMap copyContents, boolean threadSafe)
	{
		// Copies the other map's current entries; the factories themselves are shared.
		m_map = new HashMap(copyContents.getMap());
		m_lock = new Object();
		m_threadSafe = threadSafe;
	}

	public SigSerObjectFactoryMap(boolean threadSafe)
	{
		m_map = new HashMap();
		m_lock = new Object();
		m_threadSafe = threadSafe;
	}
	
	public boolean containsMapping(String className)
	{
		return m_map.containsKey(className);
	}
	
	public SigSerObjectFactory get(String className)
	{
		return (SigSerObjectFactory)m_map.get(className);
	}

	public void clear()
	{
		if (m_threadSafe)
		{
			synchronized (m_lock)
			{
				m_map = new HashMap();
			}
		}
		else
			m_map.clear();
	}

	public SigSerObjectFactory map(String className, SigSerObjectFactory factory)
	{
		if (m_threadSafe)
		{
			synchronized (m_lock)
			{
				Map newMap = new HashMap(m_map);
				// Returns the factory previously mapped to the name, or null if there was none.
				Object ret = newMap.put(className, factory);
				m_map = newMap;
				return (SigSerObjectFactory)ret;
			}
		}
		else
		{
			return (SigSerObjectFactory)m_map.put(className, factory);
		}
	}
	
	public void unmap(String className)
	{
		if (m_threadSafe)
		{
			synchronized (m_lock)
			{
				Map newMap = new HashMap(m_map);
				newMap.remove(className);					
				m_map = newMap;
			}
		}
		else
			m_map.remove(className);
	}
	
	protected Map getMap()
	{
		return m_map;
	}
}
