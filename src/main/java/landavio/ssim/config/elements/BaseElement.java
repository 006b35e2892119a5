/*
 * Base for the typed wrappers, holding one ConfigElement whose name was checked against the
 * expected key.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class BaseElement {
	protected ConfigElement m_element;

	public BaseElement( String keyname, ConfigElement e ) { 
		// Names are compared ignoring case, so an element named "pool" passes for the key "Pool";
		// on a mismatch ConfigDb.UnexpectedElement is thrown and no wrapper is made.
		if( e.getName().compareToIgnoreCase( keyname ) != 0  )
			throw new ConfigDb.UnexpectedElement( e.getName(), keyname );
		else
			m_element = e;
		}
			
	public ConfigElement getElement() {
		return m_element;
		}
		}
