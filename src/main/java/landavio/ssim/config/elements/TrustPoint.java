/*
 * Wraps a "TrustPoint" element, read for its name attribute and its URL value.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class TrustPoint extends BaseElement {
	public static final String KEYNAME = "TrustPoint";

	public TrustPoint( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
		
	public TrustPoint( ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) ); 
		} 
		
	public String getTrustpointName() {
		// Scans the attributes by hand so "name" matches ignoring case, such as "Name"; the first
		// match wins, and null comes back if none matches or the array is null.
		ConfigElement.Attribute[] attrs = m_element.getAttributes();
		
		for( int i = 0; attrs != null && i < attrs.length; i++ ) 
			if( attrs[i].name.compareToIgnoreCase( "name" ) == 0 )
				return attrs[i].value;
		
		return null;
		}

	public String getURL() {
		return m_element.searchValue( "URL" );
		}
	}
