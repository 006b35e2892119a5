package landavio.ssim.config.elements;

import java.util.Vector;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

/**
 * Holds the trust point elements of a configuration. Each TrustPoint
 * returned wraps its configuration element directly, so changes made
 * through it show in this configuration.
 */
public class TrustPoints extends BaseElement {
	public static final String KEYNAME = "TrustPoints";

	public TrustPoints( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
		
	public TrustPoints( ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) ); 
		} 
		
	/**
	 * Return a list of all trust points from the configuration
	 * file, or null if there are none.
	 */
	public TrustPoint[] getTrustpoints() {
		ConfigElement[] children = m_element.getElements();
		Vector v = new Vector();
		
		// Only TrustPoint children count, in document order. Indexes from findTrustPoint refer to
		// this order.
		for( int i = 0; i < children.length; i++ ) {
			String name = children[i].getName();
			if ( name != null && name.compareToIgnoreCase( TrustPoint.KEYNAME ) == 0 ) {
				TrustPoint t = new TrustPoint( children[i] );
				v.add( t );
			}
		}
		
		TrustPoint[] trustpoints = null;
		
		if( v.size() > 0 ) {
			trustpoints = (TrustPoint[])v.toArray( new TrustPoint[ v.size() ] );
			}
				
		return trustpoints;
		}
	/**
	 * Returns the index of the given trust point in the
	 * array returned by this class.
	 * @param name Name of the trust point.
	 * @return The index of the trust point or -1 if none is found. 
	 */
	public int findTrustPoint( String name ) {
		if( name == null )
			return -1;
			
		TrustPoint[] tps = getTrustpoints();
		
		// Names are compared ignoring case. A trust point without a name attribute never matches.
		for( int x = 0; tps != null && x < tps.length; x++ ) {
			String tpname = tps[x].getTrustpointName();
			if( name.equalsIgnoreCase( tpname ) )
				return x;
			}
		return -1;
		}	
	
	public void setTrustPoint( int index, TrustPoint tp ) {
		ConfigElement[] children = m_element.getElements();
		int icurrent = 0;
		
		// index counts only TrustPoint children, as in getTrustpoints. If no such child has that
		// index, nothing changes.
		if( children.length > index ) {
			for( int i = 0; i < children.length; i++ ) {
				String name = children[i].getName();
				if ( name != null && name.compareToIgnoreCase( TrustPoint.KEYNAME ) == 0 ) {
					if( icurrent == index ) {
						// The replacement takes the same position, so document order is kept.
						children[i] = tp.getElement();
						m_element.setElements( children );
						break;
						}
					icurrent++;
					}
			}
		}
	}
	
	public void addTrustPoint( TrustPoint tp ) {
		// The new trust point goes after the existing children.
		m_element.addElement( tp.getElement() );
		}

	}
