package landavio.ssim.config;

import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Saves ConfigElements to preferences and loads them back, as XMLConfigDb
 * does with xml files. The root element is the given node. A child
 * without children becomes a key holding its value, a child with children
 * a child node of the same name. Preferences hold no attributes, so a child
 * with attributes (a TrustPoint) is kept as one key holding its xml text.
 */
public class PrefsConfigDb
{
	public static void savePrefs(ConfigElement cfg, Preferences node)
		throws BackingStoreException, IOException
	{
		cfg.beforeSave();
		saveNode(cfg, node);
		node.flush();
	}

	/**
	 * Adds the keys and child nodes of node to cfg. A key whose value is the
	 * xml text of an element of the same name, as savePrefs writes it,
	 * becomes that element again.
	 */
	public static void loadPrefs(ConfigElement cfg, Preferences node)
		throws BackingStoreException
	{
		loadNode(cfg, node);
		cfg.afterImport();
	}

	protected static void saveNode(ConfigElement cfg, Preferences node)
		throws IOException
	{
		ConfigElement[] child = cfg.getElements();

		for (int i = 0; child != null && i < child.length; i++) {
			String cname = child[i].getName();

			// "#text" and "#comment" come from xml documents and have no place here.
			if (cname.charAt(0) == '#')
				continue;
			if (child[i].getAttributes().length > 0)
				node.put(keyFor(child, i), XMLConfigDb.saveToString(child[i]));
			else if (child[i].getElements().length > 0)
				saveNode(child[i], node.node(cname));
			else if (child[i].getValue() != null)
				node.put(cname, child[i].getValue());
		}
	}

	private static String keyFor(ConfigElement[] child, int i)
	{
		String cname = child[i].getName();
		int n = 0;

		for (int j = 0; j < i; j++)
			if (child[j].getName().equals(cname) && child[j].getAttributes().length > 0)
				n++;
		return n == 0 ? cname : cname + "#" + n;
	}

	protected static void loadNode(ConfigElement cfg, Preferences node)
		throws BackingStoreException
	{
		String[] keys = node.keys();

		for (int i = 0; i < keys.length; i++) {
			String value = node.get(keys[i], null);
			ConfigElement e = null;

			if (value.startsWith("<")) {
				try {
					e = XMLConfigDb.elementFromString(value);
				} catch (Exception ex) {
					// not xml: a plain value
				}
				int sep = keys[i].indexOf('#');
				String kname = sep > 0 ? keys[i].substring(0, sep) : keys[i];
				if (e != null && e.getName().compareToIgnoreCase(kname) != 0)
					e = null;
			}
			if (e == null) {
				e = new ConfigDb(keys[i]);
				e.setValue(value);
			}
			cfg.addElement(e);
		}

		String[] names = node.childrenNames();

		for (int i = 0; i < names.length; i++) {
			ConfigDb db = new ConfigDb(names[i]);
			loadNode(db, node.node(names[i]));
			cfg.addElement(db);
		}
	}
}
