/*
 * An object list whose children are TargetCertElement nodes created by name. Clearing the list
 * marks it dirty, and the next changesToString call tells the registered listener once before
 * producing the change text.
 */
package landavio;

import java.util.Iterator;

/**
 * Manages a list of TargetCertElement nodes.
 *
 */
public class TargetCertListElement extends ObjectListElement
{
    private TargetCertListListener m_listener;

    private boolean m_listDirty;

    public TargetCertListElement(String name, String comment)
    {
        this(null, name, comment);
    }
    
    public TargetCertListElement(ContainerElement parent, String name, String comment)
    {
        super(parent, name, comment);
        setExternalizationPolicy(2);
    }

    public String getType()
    {
        return new StringBuffer("target_cert_").append(super.getType()).toString();
    }

    protected Element createChildElement(String name)
    {
        TargetCertElement tce = new TargetCertElement(name);
        return tce;
    }

    private TargetCertElement targetCertElementForName(String name)
    {
        Iterator it = getChildIterator();
        for (; it.hasNext();) {
            // Every child is cast, relying on createChildElement as the source of children; the
            // first name that matches wins, otherwise the result is null.
            TargetCertElement tce = (TargetCertElement) it.next();
            if (tce.getName().equals(name))
                return tce;
        }
        return null;
    }
    
    public void setTargetCertListChangeListener(TargetCertListListener listener)
    {
        m_listener = listener;
    }

    public TargetCertListListener getTargetCertListChangeListener()
    {
        return m_listener;
    }

    public void removeAllObjects()
    {
        super.removeAllObjects();
        m_listDirty = true;
    }

    public String changesToString(boolean forceSaves)
    {
        // The flag is cleared only when a listener was told, so a clear made before any listener
        // is set is still reported once one is.
        if (m_listDirty && m_listener != null) {
            m_listener.listChanged(this);
            m_listDirty = false;
        }
        return super.changesToString(forceSaves);
    }
}
