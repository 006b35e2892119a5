/*
 * Abstract base whose instances act as their own factory: getFactoryClassName returns the runtime
 * class name, and restore makes a fresh instance via createNewInstance, then fills it with
 * restoreInPlace, so each call yields a new object.
 */
package landavio.sigobj;

import landavio.xml.XMLElement;

public abstract class SigSerObjectBase
	implements SigSerObject, SigSerObjectFactory
{
	public SigSerObjectBase()
	{
	}

	public String getFactoryClassName()
	{
		return getClass().getName();
	}

	public abstract SigSerObjDef toSigSerObjDef();

	protected abstract void addToDef(SigSerObjDef def, boolean strict);

	public abstract void restoreInPlace(XMLElement container,
		ClassLoader providedLoader)
		throws SigSerializationException;

	public abstract SigSerObjectBase createNewInstance();

	public void copyFrom(SigSerObjectBase other)
	{
	}

	public SigSerObject restore(XMLElement container, ClassLoader providedLoader)
		throws SigSerializationException
	{
		SigSerObjectBase ret = createNewInstance();
		ret.restoreInPlace(container, providedLoader);
		return ret;
	}
}
