/*
 * Base for wrappers whose element holds a list of like children; getChildren uses reflection to
 * learn the child key of a wrapper class and build one wrapper per matching child.
 */
package landavio.ssim.config.elements;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class ElementContainer extends BaseElement {
	
	public ElementContainer( String keyname, ConfigElement e ) {
		super( keyname, e );
		}

	public ElementContainer( String keyname ) {
		super( keyname, new ConfigDb( keyname ) );
		}

	protected void addChild( ConfigElement e ) {
		m_element.addElement( e );
		}
	
	/**
	 * Wraps every child whose name matches the KEYNAME field of
	 * the given class in an instance of that class.
	 * Returns null if there are no such children.
	 */
	protected Object[] getChildren( Class c ) {
		ConfigElement[] children = m_element.getElements();
		Object childobject = null;
		Constructor ctor = null;
		String childname = null;

		try {
			// c must have a public constructor taking a ConfigElement and a public static String
			// field named KEYNAME; if either lookup or the field read fails, the method returns
			// null.
			ctor = c.getConstructor( new Class[]{ ConfigElement.class } );
			Field f = c.getField( "KEYNAME" );
			childname = (String)f.get( null );
		} catch( Exception e ) {
			return null;
		}
	
		ArrayList list = new ArrayList();

		for( int x = 0; children != null && x < children.length; x++ ) {
			if( children[x].getName().compareToIgnoreCase( childname ) == 0  ) {
				try {
					// A child whose wrapper constructor throws is skipped silently, so the result
					// can hold fewer items than there are matching children.
					childobject = ctor.newInstance( new Object[] { children[x] });
					list.add( childobject );
        			} catch( Exception e ) {}
			}
		}
		if( list.size() > 0 ) {
			// Built with Array.newInstance so the runtime type is c's array type and callers can
			// cast it; two "window" children among three give a RestartWindow[2].
			Object array = Array.newInstance( c, list.size() );
			return list.toArray( (Object[])array );
			}
		return null;
		}
	}
