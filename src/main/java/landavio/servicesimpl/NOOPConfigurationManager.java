/*
 * ConfigurationManager whose every operation does nothing: loads and saves ignore their arguments,
 * and lookups find nothing.
 */
package landavio.servicesimpl;

import java.io.IOException;

import landavio.BadElementException;
import landavio.ConfigurationManager;
import landavio.Element;
import landavio.ElementEvent;
import landavio.ElementLoadExceptionHandler;
import landavio.xml.XMLElement;

public class NOOPConfigurationManager implements ConfigurationManager 
 {
    public void load() {}
    public void load(Element root) throws Exception, IOException {}
    public void load(String filename, Element root) throws IOException, Exception {}
    public void loadData(String string, Element root) throws IOException, Exception {}
    public void save() {}
    public void save(Element element) {}
    public void save(String filename, Element element) {}
    public void saveChanges() {}
    public void saveChanges(Element element) {}
    public void saveChanges(String filename, Element element) {}
    /**
     * addRoot reports false, so the root is not registered, and later getRoot calls by name or
     * index still return null while getNumRoots stays 0.
     */
    public boolean addRoot(Element root) {return false;}
    public Element getRoot(String name) {return null;}
    public int getNumRoots() {return 0;}
    /**
     * Returns a fresh empty array rather than null, so loops over the names run zero times.
     */
    public String[] getRootNames() {return new String[0];}
    public Element getRoot(int index) {return null;}
    public String callProc(XMLElement in) {return null;}
    /**
     * Both lookups return null without throwing, so callers must handle an element that is not
     * found.
     */
    public Element findAddressedElement(XMLElement target) throws BadElementException {return null;}
    public Element findAddressedElement(String XMLString) throws BadElementException, Exception {return null;}
    public void addListString(Element el, String str) throws BadElementException {}
    public void removeListString(Element el, String str) throws BadElementException {}

	/**
	 * Change notifications and the exception handler are accepted and dropped.
	 */
	public void elementChanged(ElementEvent e) {}


	public void setElementLoadExceptionHandler(ElementLoadExceptionHandler exceptionHandler)
	 {}
 }
