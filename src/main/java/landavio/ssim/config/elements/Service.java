/*
 * Wraps a "Service" element whose name is held in the "name" attribute, while the download
 * protocol and class name are child values under "DownloadProtocol" and "Class". The element name
 * itself is matched ignoring case through BaseElement.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class Service extends BaseElement {
	public static final String KEYNAME = "Service";
	public static final String KEY_PROTO = "DownloadProtocol";
	public static final String KEY_CLASS = "Class";	
	
	public Service( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
	public Service( ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) ); 
		} 
	
	public String getServiceName() {
		// Read from the attribute rather than a child element, so in XML it appears on the
		// element's opening tag.
		return m_element.getAttribute( "name" );
		}
		
	public void setServiceName(String name) {
		m_element.setAttribute( "name", name );
		}
	
	public String getDownloadProto() {
		return m_element.getElementValue( KEY_PROTO );
		}
		
	public void setDownloadProto(String proto) {
		m_element.setElementValue( KEY_PROTO, proto );
		}
	
	public String getClassName() {
		return m_element.getElementValue( KEY_CLASS );
		}
		
	public void setClassName(String classname) {
		m_element.setElementValue( KEY_CLASS, classname );
		}
	}
