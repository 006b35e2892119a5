/*
 * Implements java.util.Map over a private HashMap whose keys and values must each be a String or a
 * SigSerObject, and stores it as XML through the SerMapEntry array kept by SerMapBase. writeTo
 * turns each entry into a SerMapEntry flagged for string key and value, stores that array, then
 * lets the superclass write it. restoreInPlace lets the superclass read the array back, then
 * rebuilds a fresh map from the flags.
 */
package landavio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import landavio.sigobj.SigSerObject;
import landavio.sigobj.SigSerObjectBase;
import landavio.xml.XMLElement;

public class SerMap extends SerMapBase implements Map {

	private HashMap m_map = new HashMap();
	
	public void clear()
	{
		m_map.clear();
	}

	public boolean containsKey(Object key)
	{
		return m_map.containsKey(key);
	}

	public boolean containsValue(Object value)
	{
		return m_map.containsValue(value);
	}

	public Set entrySet()
	{
		return m_map.entrySet();
	}

	public boolean equals(Object o)
	{
		try
		{
			// Any argument that is not a SerMap, null included, makes the cast or the call throw;
			// that is caught and reported as unequal. hashCode uses the same map, so the two
			// agree.
			return((SerMap)o).getInternalMap().equals(m_map);
		}
		catch (Exception ex)
		{
			return(false);
		}
	}

	public Object get(Object key)
	{
		return m_map.get(key);
	}

	public int hashCode()
	{
		return m_map.hashCode();
	}

	public boolean isEmpty()
	{
		return m_map.isEmpty();
	}

	public Set keySet()
	{
		return m_map.keySet();
	}

	/**
	 * Per the java.util.Map spec, this method will throw
	 * a ClassCastException unless the key or value is a SigSerObject
	 * or a String object.
	 */
	public Object put(Object key, Object value) throws ClassCastException
	{
		// Both checks run before the map changes, so a rejected pair leaves the map as it was.
		validateKeyOrVal(key);
		validateKeyOrVal(value);
		return(m_map.put(key, value));
	}

	/**
	 * Per the java.util.Map spec, this method will throw
	 * a ClassCastException unless every key or value is a SigSerObject
	 * or a String object.
	 */
	public void putAll(Map t)
	{
		// Entries go through put one at a time, so a bad entry throws after the earlier ones are
		// already stored.
		Iterator it = t.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public Object remove(Object obj)
	{
		return(m_map.remove(obj));
	}

	public int size()
	{
		return m_map.size();
	}

	public Collection values()
	{
		return m_map.values();
	}

	public SigSerObjectBase createNewInstance()
	{
		return new SerMap();
	}

	private HashMap getInternalMap()
	{
		return m_map;
	}

	private void validateKeyOrVal(Object obj)
	{
		// A null key or value fails both tests, and getClass then throws NullPointerException
		// rather than ClassCastException.
		if (!(obj instanceof String) && !(obj instanceof SigSerObject))
		{
			throw(new ClassCastException("Type "+obj.getClass().getName()+" is not a String or SigSerObject"));
		}
	}

	public void restoreInPlace(
		XMLElement container, ClassLoader loader
		) throws landavio.sigobj.SigSerializationException
	{
		super.restoreInPlace(container, loader);
		// A fresh map replaces the old contents rather than merging with them.
		m_map = new HashMap();
		SerMapEntry[] entries = getPersistedData();
		for (int i=0; i<entries.length; i++)
		{
			// The stored flags choose the string or object getter for the key and for the value,
			// which gives four cases.
			if (entries[i].isKeyString())
			{
				if (entries[i].isValString())
				{
					m_map.put(entries[i].getKeyAsString(), entries[i].getValAsString());
				}
				else
				{
					m_map.put(entries[i].getKeyAsString(), entries[i].getValAsObject());
				}
			}
			else
			{
				if (entries[i].isValString())
				{
					m_map.put(entries[i].getKeyAsObject(), entries[i].getValAsString());
				}
				else
				{
					m_map.put(entries[i].getKeyAsObject(), entries[i].getValAsObject());
				}
			}
		}
	}

	public void writeTo(XMLElement container)
	{
		ArrayList array = new ArrayList(m_map.size());
		Iterator it = m_map.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			SerMapEntry serEntry = new SerMapEntry();
			if (entry.getKey() instanceof String)
			{
				serEntry.setKeyAsString((String)entry.getKey());
				serEntry.setKeyString(true);
			}
			else
			{
				// The cast holds because put admits only a String or a SigSerObject.
				serEntry.setKeyAsObject((landavio.sigobj.SigSerObject)entry.getKey());
				serEntry.setKeyString(false);
			}
			if (entry.getValue() instanceof String)
			{
				serEntry.setValAsString((String)entry.getValue());
				serEntry.setValString(true);
			}
			else
			{
				serEntry.setValAsObject((landavio.sigobj.SigSerObject)entry.getValue());
				serEntry.setValString(false);
			}
			array.add(serEntry);
		}
		// The array must be set before super.writeTo, which writes whatever getPersistedData
		// returns.
		setPersistedData((SerMapEntry[])array.toArray(new SerMapEntry[array.size()]));
		super.writeTo(container);
	}

}
