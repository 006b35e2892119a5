/*
 * Wraps a "restart-windows" element whose "window" children are read and written as RestartWindow
 * objects.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigElement;

public class RestartWindows extends ElementContainer {
	public static final String KEYNAME = "restart-windows";
	
	public RestartWindows( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
	public RestartWindows( ) { 
		super( KEYNAME ); 
		} 		
		
	public RestartWindow[] getWindows() {
		// The cast holds because getChildren builds an array whose runtime type is
		// RestartWindow[]; null comes back when there are no windows.
		return (RestartWindow[])getChildren( RestartWindow.class );
		}
		
	public void setWindows( RestartWindow[] windows ) {
		// A null argument removes the window children; a non-null array, even an empty one, is
		// passed to setElements in the same order.
		if( windows == null ) {
			m_element.removeChildren( RestartWindow.KEYNAME );
			return;
			}
			
		ConfigElement[] children = new ConfigElement[ windows.length ];
		
		for( int x = 0; x < windows.length; x++ ) {
			children[x] = windows[x].getElement();
			}
		
		m_element.setElements( children );
		}
	
	public void addWindow( RestartWindow w ) {
		addChild( w.getElement() );
		}
	}
