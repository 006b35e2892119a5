/*
 * Loads, caches and saves the configuration trees of registered root elements as XML files. A root
 * named N is filled first from N.def.xml in the defaults directory, then from N.xml in the config
 * directory. The parsed XML of each is kept in a private cache (defaults) or a public cache
 * (values). The manager listens to every registered root. A reason-1 event writes that root's
 * changes back through a temp file and a backup rename. A reason-2 event re-applies the cached
 * defaults and values to the element it names. Loads detach the listener so that applying file
 * values does not trigger saves, and a transaction lock can pause saving across several edits.
 */
package landavio.servicesimpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import landavio.BadElementException;
import landavio.ConfigurationManager;
import landavio.ContainerElement;
import landavio.Element;
import landavio.ElementEvent;
import landavio.ElementListener;
import landavio.ElementLoadExceptionHandler;
import landavio.GenericSigError;
import landavio.ListElement;
import landavio.Log;
import landavio.ObjectListElement;
import landavio.OpaqueElement;
import landavio.ProcElement;
import landavio.SigError;
import landavio.UnexpectedJavaException;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

public class XMLConfigurationManager
	implements ElementListener, ConfigurationManager, ElementLoadExceptionHandler
{
	/**
	 * Prefix for messages written to stderr before setLog has supplied a Log.
	 */
	private static final String PRE_LOG_PREAMBLE = "[Pre-Logging Configuration Message]";

	public static final String DEF_PATH = "xmlconfig";

	public static final String FILE_SUFFIX = ".xml";

	public static final String DEFAULTS_FILE_SUFFIX = ".def.xml";

	public static final String FACILITY = "ConfigurationManager";

	public static final String FILE_WRITE_ERROR_CODE = "File Write Error";

	/**
	 * Registered root elements; names are unique, as addRoot enforces.
	 */
	private Vector roots;

	private File m_configPath;

	private File m_defConfigPath;

	/**
	 * Parsed XML of each root's regular file, keyed by root name, reused by lateBindResources.
	 */
	private Hashtable publicRootCache;

	/**
	 * Parsed XML of each root's defaults file, keyed by root name.
	 */
	private Hashtable privateRootCache;

	private ElementLoadExceptionHandler m_exceptionHandler;

	private Log m_log = null;

	/**
	 * Nesting depth of inhibitSaving calls; reason-1 saves happen only while it is zero.
	 */
	private int m_inhibitCount;

	/**
	 * Cleared during a transaction, which turns every saveChanges call into a no-op.
	 */
	private boolean m_saveEnable = true;

	boolean debugFlag;

	public XMLConfigurationManager()
	{
		this(DEF_PATH, DEF_PATH);
	}

	public XMLConfigurationManager(String configPath)
	{
		this(configPath, configPath);
	}

	public XMLConfigurationManager(String configPath, String defConfigPath)

	{
		this(configPath, defConfigPath, true);
	}

	public XMLConfigurationManager(String configPath, String defConfigPath, boolean includeSystemContainer)

	{
		// The manager is its own load-exception handler until another is set.
		m_exceptionHandler = this;
		if (configPath != null)
		{
			try
			{
				m_configPath = new File(configPath);
				if (!m_configPath.exists())
				{
					m_configPath.mkdirs();
				}
			}
			catch (Exception ex)
			{
				// m_log is still null here, so this error goes to stderr.
				log(3, new UnexpectedJavaException(ex));
			}
		}

		if (defConfigPath != null)
		{
			try
			{
				m_defConfigPath = new File(defConfigPath);
				if (!m_defConfigPath.exists())
				{
					m_defConfigPath.mkdirs();
				}
			}
			catch (Exception ex)
			{
				log(3, new UnexpectedJavaException(ex));
			}
		}

		m_inhibitCount = 0;

		roots = new Vector();
		publicRootCache = new Hashtable();
		privateRootCache = new Hashtable();
		// The system container is registered before loading, so its listener is in place; load
		// failures here are silently ignored.
		if (includeSystemContainer)
		{
			ContainerElement systemContainer =
				new ContainerElement(
					"LandavioSystemRoot",
					"Core system services implementations");
			addRoot(systemContainer);
			try
			{
				load(systemContainer);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void setElementLoadExceptionHandler(ElementLoadExceptionHandler exceptionHandler)
	{
		// Passing null restores this object as the handler.
		m_exceptionHandler = exceptionHandler == null ? this : exceptionHandler;
	}

	/**
		late binding of log since the ConfigurationManager code may be loaded before logging is available
	*/
	public void setLog(Log log)
	{
		m_log = log;
		m_log.debug("Received log reference");
		m_log.debug("ConfigPath: " + (m_configPath == null ? null : m_configPath.getAbsolutePath()));
		m_log.debug("DefConfigPath: " + (m_defConfigPath == null ? null : m_defConfigPath.getAbsolutePath()));

	}

	/**
	 * Level 0 goes to debug and level 1 to info. Without a log, the level name is looked up in
	 * Log.LOG_LEVELS and the message is printed to stderr.
	 */
	private void log(int level, String msg)
	{
		if (m_log != null)
		{
			if (level == 0)
			{
				m_log.debug(msg);
			}
			else if (level == 1)
			{
				m_log.info(msg);
			}
		}
		else
		{
			System.err.println(
				PRE_LOG_PREAMBLE
					+ "["
					+ Log.LOG_LEVELS[level]
					+ "]"
					+ msg);
		}
	}

	private void reportLoading(String name, boolean hidden)
	{
		log(
			0,
			"Loading "
				+ (hidden ? "default " : "")
				+ "configuration from file "
				+ name);
	}

	/**
	 * Levels 2, 3 and 4 map to warning, error and panic. Without a log, the facility, code and
	 * message go to stderr, plus a stack trace when the error is a Throwable.
	 */
	private void log(int level, SigError error)
	{
		if (m_log != null)
		{
			if (level == 2)
			{
				m_log.warning(error);
			}
			else if (level == 3)
			{
				m_log.error(error);
			}
			else if (level == 4)
			{
				m_log.panic(error);
			}

		}
		else
		{
			System.err.println(
				PRE_LOG_PREAMBLE
					+ "["
					+ Log.LOG_LEVELS[level]
					+ "] SigError: "
					+ error.getFacility()
					+ ":"
					+ error.getErrorCode()
					+ " "
					+ error.getSystemMessage());
			if (error instanceof Throwable)
			{
				((Throwable) error).printStackTrace();
			}
		}
	}

	/**
	 * load all
	 */
	public void load()
	{
		// A copy of the roots is taken, so roots added during loading do not disturb the loop, and
		// one root's failure is logged without stopping the rest.
		Object[] elements = roots.toArray();
		for (int i = 0; i < elements.length; i++)
		{
			Element el = (Element) elements[i];
			try
			{
				this.load(el);
			}
			catch (Exception e)
			{
				log(4, new UnexpectedJavaException(e));
			}
		}
	}

	/**
	 * load an individual root element
	 */
	public void load(Element root)
	{
		// Defaults are applied first, so the regular file's values override them where both give
		// one.
		String filename = root.getName() + DEFAULTS_FILE_SUFFIX;
		try
		{
			loadDefaultsFile(m_defConfigPath, filename, root);
		}
		catch (Exception e)
		{
			// A missing defaults file makes loadXMLFileIntoRoot return null, which Hashtable.put
			// rejects with NullPointerException, so it lands here and is reported at info level.
			log(1, "No defaults configuration file: " + filename);
		}

		filename = root.getName() + FILE_SUFFIX;
		try
		{
			load(m_configPath, filename, root);
		}
		catch (Exception e)
		{
			log(3, new UnexpectedJavaException(e));
			log(1, "Error loading configuration file: " + filename);
		}
	}

	private void loadDefaultsFile(File dir, String filename, Element root)
		throws Exception
	{
		try
		{
			// The listener is detached so that values set while loading do not reach
			// elementChanged and get written back; finally always reattaches it.
			root.removeElementListener(this);
			cacheRootElement(
				root.getName(),
				loadXMLFileIntoRoot(dir, filename, root, true),
				false);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			root.addElementListener(this);
		}
	}

	/**
	 * load an element from the default directory
	 */
	public void load(String filename, Element root)
		throws IOException, Exception
	{
		load(m_configPath, filename, root);
	}

	/**
	 * load an element from the named directory
	 */
	public void load(File dir, String filename, Element root)
		throws IOException, Exception
	{
		root.removeElementListener(this);
		try
		{
			cacheRootElement(
				root.getName(),
				loadXMLFileIntoRoot(dir, filename, root, false),
				true);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			root.addElementListener(this);
		}
	}

	private void cacheRootElement(String key, XMLElement xel, boolean isPublic)
	{
		if (isPublic)
		{
			publicRootCache.put(key, xel);
		}
		else
		{
			privateRootCache.put(key, xel);
		}
	}

	private XMLElement getCachedRootElement(String key, boolean isPublic)
	{
		if (isPublic)
		{
			return (XMLElement) publicRootCache.get(key);
		}
		else
		{
			return (XMLElement) privateRootCache.get(key);
		}

	}

	/**
	 * load data from an XML string into an element
	 */
	public void loadData(String xmlstr, Element root)
		throws IOException, Exception
	{
		// Unknown element names throw here, and the result is not cached; because the listener was
		// off during the load, the changes are saved explicitly afterwards.
		root.removeElementListener(this);
		try
		{
			loadXMLIntoRoot(xmlstr, root, false, true);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			root.addElementListener(this);
		}
		saveChanges(root);
	}

	public void initializeRootFromXML(String xmlstr, Element root)
		throws XMLSyntaxException, Exception
	{
		root.removeElementListener(this);
		try
		{
			// Unlike loadData, unknown names are ignored, the parsed tree is cached as the public
			// copy and nothing is saved.
			cacheRootElement(
				root.getName(),
				loadXMLIntoRoot(xmlstr, root, false, false),
				true);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			root.addElementListener(this);
		}
	}

	private XMLElement loadXMLFileIntoRoot(
		File dir,
		String filename,
		Element root,
		boolean loadAsDefaults)
		throws Exception
	{
		String xmlstr = readFile(dir, filename);
		if (xmlstr != null)
		{
			return loadXMLIntoRoot(xmlstr, root, loadAsDefaults, false);
		}
		return null;
	}
	
	/**
	 * Synchronized so that concurrent loads do not interleave their parsing and value updates on
	 * this manager.
	 */
	private synchronized XMLElement loadXMLIntoRoot(
		String xmlstr,
		Element root,
		boolean loadAsDefaults,
		boolean throwExceptions)
	throws Exception {
		XMLMessage xmls = XMLMessage.parse(xmlstr);
		XMLElement doc = xmls.getDocumentRoot();
		processElement(doc, root, loadAsDefaults, throwExceptions);
		return doc;
	}

	/**
	 * load a configuration element
	 */
	public static void processElement(XMLElement in, Element out,
			boolean loadAsDefaults, boolean throwExceptions) throws BadElementException,
			XMLSyntaxException
	{
		// The value is applied only when the XML name equals the element name, but children are
		// still matched either way. For example, <Port>8080</Port> against an element named Port
		// calls validateAndParseValue("8080").
		if (in.getElementName().equals(out.getName()))
		{
			String data = in.getData();
			if (data == null)
			{
				data = "";
			}
			if (out instanceof ListElement) // get children names
			{
				ListElement le = (ListElement) out;

				ArrayList list = new ArrayList(in.getNumChildren());
				for (int i = 0; i < in.getNumChildren(); i++)
				{
					XMLElement inChild = in.getChild(i);
					// Only children named after the list's item name count; each value is trimmed,
					// and empty content becomes "". The method returns without recursing, so list
					// items are never matched as sub-elements.
					if (inChild.getElementName().equals(le.getChildrenName()))
					{
						String itemData = inChild.getData();
						list.add(itemData == null ? "" : itemData.trim());
					}
				}
				le.setStrings((String[]) list.toArray(new String[list.size()]));
				return;
			}
			else if (out instanceof ObjectListElement) {
				ObjectListElement ole = (ObjectListElement) out;
				// The object list is replaced by one object per child, named by that child's tag,
				// and then the recursion below still runs.
				ole.removeAllObjects();
				for (int i = 0;i < in.getNumChildren();i ++)
				{
					XMLElement inChild = in.getChild(i);
					ole.addObject(inChild.getElementName().trim());
				}
			}
			else
			{
				if (data != null) // regular Elements, ...
				{
					if (loadAsDefaults)
					{
						out.validateAndParseDefaultValue(data.trim());
					}
					else
					{
						out.validateAndParseValue(data.trim());
					}
				}
			}
		}
		for (int i = 0; i < in.getNumChildren(); i++)
		{
			XMLElement inChild = in.getChild(i);
			String name = inChild.getElementName();
			// Children are matched by name. Under an OpaqueElement each unmatched child replaces
			// the stored object, so the last one wins; otherwise an unknown name throws or is
			// skipped, depending on throwExceptions.
			Element outChild = out.getChild(name);
			if (outChild != null)
			{
				processElement(
					inChild,
					outChild,
					loadAsDefaults,
					throwExceptions);
			}
			else if (out instanceof OpaqueElement)
			{
				((OpaqueElement) out).setOpaqueObject(inChild);
			}
			else if (throwExceptions)
			{
				throw new BadElementException(name);
			}
		}
	}

	public String callProc(XMLElement in) throws Exception
	{
		Element root = getRoot(in.getElementName());
		return findAndCallProc(in, root);
	}

	private String findAndCallProc(XMLElement in, Element out)
		throws Exception
	{
		Element outChild = out;
		XMLElement inChild = in;
		ProcElement proc = null;
		// Follows only the first child at each XML level until it reaches a ProcElement. The proc
		// receives the XML node that matched it; if a name has no matching element, the loop ends
		// and the last XML name is reported as bad.
		while (outChild != null)
		{
			if (outChild instanceof ProcElement)
			{
				proc = (ProcElement) outChild;
				break;
			}

			inChild = inChild.getChild(0);
			if (inChild != null)
			{
				outChild = outChild.getChild(inChild.getElementName());
			}
		}

		if (proc == null)
		{
			throw new BadElementException(inChild.getElementName());
		}
		return proc.callProc(inChild);
	}

	private synchronized String readFile(File dir, String filename)
		throws Exception
	{

		File file = new File(dir, filename);
		reportLoading(file.getAbsolutePath(), true);
		
		if (file.exists())
		{
			// Reads character by character into memory with the platform's default encoding.
			BufferedReader br = new BufferedReader(new FileReader(file));
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = br.read()) != -1)
			{
				sb.append((char) c);
			}
			br.close();
			return sb.toString();
		}
		return null;
	}

	/**
	 * method to save everything including any defaults that may not have previously written to disk
	 */
	public void save()
	{
		Object[] elements = roots.toArray();
		for (int i = 0; i < elements.length; i++)
		{
			save((Element) elements[i]);
		}
	}

	public void save(Element element)
	{
		save(
			m_configPath,
			element.getName() + FILE_SUFFIX,
			element);
	}

	public void save(String filename, Element element)
	{
		save(m_configPath, filename, element);
	}

	/**
	 * Writes the whole element tree, not just changes, replacing the file in place; a failure is
	 * logged at panic level.
	 */
	public synchronized void save(File dir, String filename, Element element)
	{
		log(0, "Save: " + filename);
		try
		{
			PrintWriter pw =
				new PrintWriter(new FileWriter(new File(dir, filename)));
			element.printXML(pw);
			pw.close();
		}
		catch (Exception e)
		{
			log(4, new UnexpectedJavaException(e));
		}
	}

	public void saveChanges()
	{
		Object[] elements = roots.toArray();
		for (int i = 0; i < elements.length; i++)
		{
			saveChanges((Element) elements[i]);
		}
	}

	public void saveChanges(Element element)
	{
		saveChanges(
			m_configPath,
			element.getName() + FILE_SUFFIX,
			element);
	}

	public void saveChanges(String filename, Element element)
	{
		saveChanges(m_configPath, filename, element);
	}

	public synchronized void saveChanges(
		File dir,
		String filename,
		Element element)
	{
		// Also skipped when dir is null, so a manager built with a null config path never writes.
		if (!m_saveEnable) {
			return;
		}
		if (dir != null) {
			log(
				0,
				"[saveChanges()] File: "
					+ filename
					+ " Element: "
					+ element.printPath());
			String tempName = filename + ".tmp";
			String backupName = filename + ".bak";
			String errmsg = null;
			try {
				// errmsg is updated before each stage, so the logged message tells how far the
				// save got and where the data now is.
				errmsg = "Error writing file: " + tempName + ".  Configuration file was NOT updated";
				File tempFile = new File(dir,tempName);
				File currentFile = new File(dir,filename);
				File backupFile = new File(dir,backupName);
				PrintWriter pw =
					new PrintWriter(new FileWriter(tempFile));
				// Only the element's changes are written. This is the format the next load reads
				// back on top of the defaults.
				pw.println(element.changesToString());
				pw.close();
				errmsg = "Error creating backup file: " + backupName + ".  Configuration file was NOT updated";
				// The existing file is renamed to .bak before the temp file takes its name; if the
				// second rename fails, the last good configuration remains in the backup.
				if(backupFile.exists()) backupFile.delete();
				if(currentFile.exists()) {
					boolean ok = currentFile.renameTo(backupFile);
					if(!ok) throw new Exception();
				}
				errmsg = "Error writing configuration file: " + filename + ".  Configuration is saved in backup file: " + backupName;
				boolean ok = tempFile.renameTo(currentFile);
				if(!ok) throw new Exception();
			} catch (Exception e) {
				log(3, new UnexpectedJavaException(e));
				log(
					3,
					new GenericSigError(
						FACILITY,
						FILE_WRITE_ERROR_CODE,
						errmsg));
			}
		}
	}

	public void saveEnable(boolean enable)
	{
		m_saveEnable = enable;
	}

	/**
	 * manage roots
	 */

	public boolean addRoot(Element root)
	{
		// Locking on roots makes the check and the add one step, so two threads cannot register
		// the same name; a duplicate returns false and is not listened to.
		synchronized (roots)
		{
			if (getRoot(root.getName()) == null)
			{
				roots.addElement(root);
				root.addElementListener(this);
				return true;
			}
			return false;
		}
	}

	public Element getRoot(String name)
	{
		Object[] elements = roots.toArray();
		for (int i = 0; i < elements.length; i++)
		{
			Element el = (Element) elements[i];
			if (el.getName().equals(name))
			{
				return el;
			}
		}
		return null;
	}

	public String[] getRootNames()
	{
		Object[] elements = roots.toArray();
		String[] names = new String[elements.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = ((Element) elements[i]).getName();
		}
		return names;
	}

	/**
	 * Climbs parent links to the top of the tree, whether or not that top is registered.
	 */
	public Element getRootElement(Element el)
	{
		Element parent = el;
		while (parent.getParent() != null)
		{
			parent = parent.getParent();
		}
		return parent;
	}

	public Element getRoot(int index)
	{
		return (Element) roots.get(index);
	}

	public int getNumRoots()
	{
		return roots.size();
	}

	/**
	 * Descends along first children, requiring each XML name to match the element's name. It stops
	 * early at list, object-list and opaque elements, which take their content whole. Otherwise it
	 * returns the element named by the deepest XML node, which is null when that name does not
	 * exist under its parent.
	 */
	public Element findAddressedElement(XMLElement target)
	throws BadElementException
	{
		Element ecursor = getRoot(target.getElementName());
		XMLElement xcursor = target;
		while (xcursor.getNumChildren() > 0)
		{
			/*
			  check the "addressedness" of the configuration element
			  if the element doesn't exist, it could be that this is really
			  a set and we'll be successful in obtaining the parent
			  In any case, if at any leg of the journey the names don't match
			  between the configuration and the target, something illegal is
			  going on!
			*/
			if(ecursor == null) throw new BadElementException(target.getElementName());
			String xname = xcursor.getElementName();
			String ename = ecursor.getName();
			if (!xname.equals(ename))
			{
				throw new BadElementException(xcursor.getElementName());
			}
			else if (
				ecursor instanceof ListElement || ecursor instanceof ObjectListElement
					|| ecursor instanceof OpaqueElement)
			{
				return ecursor;
			}
			xcursor = xcursor.getChild(0);
			ecursor = ecursor.getChild(xcursor.getElementName());
		}
		return ecursor;
	}

	public Element findAddressedElement(String xml)
	throws BadElementException, Exception
	{
		XMLMessage xmls = XMLMessage.parse(xml);
		XMLElement xmle = xmls.getDocumentRoot();
		return findAddressedElement(xmle);
	}

	public void addListString(Element el, String str)
	throws BadElementException
	{
		if (el instanceof ListElement)
		{
			((ListElement) el).addString(str);
		}
		else
		{
			throw new BadElementException(el.getName());
		}
	}
	
	public void removeListString(Element el, String str)
	throws BadElementException {
		if (el instanceof ListElement)
		{
			((ListElement) el).removeString(str);
		}
		else
		{
			throw new BadElementException(el.getName());
		}
	}

	private void inhibitSaving()
	{
		m_inhibitCount++;
	}

	private void enableSaving()
	{
		m_inhibitCount--;
	}

	private boolean okToSave()
	{
		return m_inhibitCount == 0;
	}

	public void elementChanged(ElementEvent e)
	{
		// Events are handled only for elements whose tree top is a registered root.
		Element el = (Element) e.getSource();
		Element root = getRootElement(el);
		if (roots.contains(root))
		{
			switch (e.getReason())
			{
				case 1 :
					{
						// Skipped while late binding runs, so the values it applies are not
						// written back as changes.
						if (okToSave())
							saveChanges(root);
						break;
					}
				case 2 :
					{

						try
						{
							// Defaults from the private cache are bound first, then regular values
							// from the public cache, the same order as load.
							inhibitSaving();
							lateBindResources(el, true);
							lateBindResources(el, false);
						} catch (BadElementException bex) {
							m_exceptionHandler.handleLoadException(bex);
						}
						catch (Exception ex)
						{
							log(4, new UnexpectedJavaException(ex));
						}
						finally
						{
							enableSaving();
						}
						break;
					}
			}
		}
		else
		{
			log(
				1,
				"configman got elementchange for strange root: "
					+ el.getName());
		}
	}

	private void lateBindResources(Element target, boolean loadAsDefaults) throws BadElementException
	{
		// path[0] is taken as the root; its cached XML is walked down by the names of the
		// remaining path elements.
		Element[] path = target.getPathToRoot();
		String rootName = path[0].getName();
		XMLElement cachePtr;
		if (loadAsDefaults)
			cachePtr = getCachedRootElement(rootName, false);
		else
			cachePtr = getCachedRootElement(rootName, true);
		if (cachePtr == null)
			return;
		for (int i = 1; i < path.length; i++)
		{
			try
			{
				cachePtr = cachePtr.getChild(path[i].getName());
			}
			catch (NoSuchElementException e)
			{
				// If the cached XML has no node for this element, it keeps its current values.
				return;
			}
		}
		try {
			processElement(cachePtr, target, loadAsDefaults, false);
		} catch (XMLSyntaxException e) {
			log(4,new UnexpectedJavaException(e));
		}

	}

	private void debug(String str)
	{
		if (debugFlag)
		{
			System.out.println(str);
		}
	}
	
	/**
	 * Default handler: a bad element found during late binding is logged at panic level.
	 */
	public void handleLoadException(BadElementException ex) {
		log(4,new UnexpectedJavaException(ex));
	}
	
	/*
	 * A transaction mechanism to avoid multiple updates;
	 */
	private boolean inUse = false;
	
	public synchronized void beginTransaction() throws InterruptedException {
		// wait releases this monitor, so commitTransaction or abortTransaction can run and notify
		// a waiting thread.
		while (inUse) {
			wait();
		}
		inUse = true;
		saveEnable(false);
		return;
	}
	
	public synchronized void commitTransaction() {
		saveEnable(true);
		// Saving is re-enabled first, or saveChanges would return without writing.
		saveChanges();
		inUse = false;
		notify();
		return;
	}

	public synchronized void abortTransaction() {
		// Reloading every root from disk overwrites the transaction's in-memory edits with the
		// stored values before saving is allowed again.
		load();
		saveEnable(true);
		inUse = false;
		notify();
		return;
	}
	


}
