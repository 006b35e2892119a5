package landavio.sigobj;

import landavio.xml.XMLElement;

/**
 * This allows objects to be put into a SigSerialization stream if the
 * implementing class is such a stream aware object.
 */
public interface SigSerObject
{
	/**
	 * Names the class whose factory restore must read exactly what writeTo writes.
	 */
	public String getFactoryClassName();

	/**
	 * Called to allow the object to write its current state to the passed
	 * in XMLElement.  This <b>must</b> be the exact complement of the
	 * restore method in the factory named by getFactoryClassName().
	 */
	public void writeTo(XMLElement container);

	/**
	 * Returns the version of this object's type.
	 */
	public int getVersion();
}
