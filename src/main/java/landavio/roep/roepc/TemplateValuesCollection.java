/*
 * Stores template values in a positional list and a name map, and answers lookups from both.
 */
package landavio.roep.roepc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateValuesCollection implements TemplateValues
{
	private boolean m_cs;
	private List m_ppList;
	private Map m_nvMap;

	public TemplateValuesCollection()
	{
		this(false);
	}

	public TemplateValuesCollection(boolean caseSensitive)
	{
		m_cs = caseSensitive;
		m_ppList = new ArrayList();
		m_nvMap = new HashMap();
	}

	public boolean isCaseSensitive()
	{
		return m_cs;
	}

	public void addPValue(String obj)
	{
		m_ppList.add(obj);
	}

	public int pPSize()
	{
		return m_ppList.size();
	}

	public void addPValue(int pos, String obj)
	{
		m_ppList.add(pos, obj);
	}

	public void addNamedValue(String key, String value)
	{
		// When the collection is not case sensitive, keys are lower-cased both here and in
		// getNamedValue, so "Name" and "NAME" reach the same entry. A later put with the same key
		// replaces the earlier value.
		m_nvMap.put(m_cs ? key : key.toLowerCase(), value);
	}

	public String getPValue(int pos)
	{
		// An out-of-range position, such as -1 or size(), yields null rather than an exception.
		return pos >= 0 && pos < m_ppList.size() 
			? (String) m_ppList.get(pos)
			: null;
	}

	public String getNamedValue(String name)
	{
		return (String) m_nvMap.get(m_cs ? name : name.toLowerCase());
	}	
}
