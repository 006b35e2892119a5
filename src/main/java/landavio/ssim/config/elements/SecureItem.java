/*
 * Wraps an "item" element holding three string values under the child keys "name", "b1" and "b2",
 * each read and written through the wrapped element.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class SecureItem extends BaseElement {
	public static final String KEYNAME = "item";

	public SecureItem( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
	public SecureItem( ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) ); 
		} 

	/**
	 * Here the name is a child element value, unlike Service, which keeps its name as an
	 * attribute.
	 */
	public void setName(String name) {
		m_element.setElementValue( "name", name );
		}

	public String getName() {
		return m_element.getElementValue( "name" );
		}
			
	public void setB1(String b1) {
		m_element.setElementValue( "b1", b1 );
		}
		
	public String getB1() {
		return m_element.getElementValue( "b1" );
		}		
		
	public void setB2(String b2) {
		m_element.setElementValue( "b2", b2 );
		}
		
	public String getB2() {
		return m_element.getElementValue( "b2" );
		}		

	}
