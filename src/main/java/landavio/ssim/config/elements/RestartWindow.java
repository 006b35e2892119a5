/*
 * Wraps one "window" element with duration and max values, read through searchValue and written
 * through setElementValue; RestartWindows gathers these into a list.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class RestartWindow extends BaseElement {
	public static final String KEYNAME = "window";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_MAX = "max";
	
	public RestartWindow( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
	public RestartWindow( ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) ); 
		} 

	/**
	 * Same as the no-argument constructor followed by setDuration and then setMax, with both
	 * values stored as given.
	 */
	public RestartWindow( String duraction, String max ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) );
		setDuration( duraction );
		setMax( max );
		} 
	
	public String getDuration() {
		return m_element.searchValue( KEY_DURATION );
		}
		
	public void setDuration( String duration ) {
		m_element.setElementValue( KEY_DURATION, duration );
		}

	public String getMax() {
		return m_element.searchValue( KEY_MAX );
		}
		
	public void setMax(String max) {
		m_element.setElementValue( KEY_MAX, max );
		}
	}
