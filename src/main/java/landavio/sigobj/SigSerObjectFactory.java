package landavio.sigobj;

import landavio.xml.XMLElement;

/**
 * Provides an object to restore SigSerObject instances from their XML form.
 */
public interface SigSerObjectFactory
{
	/**
	 * Restores the object from the passed in container.
	 * <p>The returned object must be a <b>new</b> instance of the object to 
	 * be restored and not merely in a reset state to be restored.<p> 
	 * <p>Note that implementations <b>must not</b> cache objects.  Each call
	 * to this method should result in a new instance being returned.
	 */
	public SigSerObject restore(XMLElement container, ClassLoader providedLoader)
		throws SigSerializationException;
}
