/*
 * A container that pairs a name, held in a child string element, with a child list of domain
 * entries; getName reads the string element back, and getList exposes the list for editing.
 */
package landavio;

/**
 * Holds information about cert target domains.
 *
 */
public class TargetCertElement extends ContainerElement
{
    protected StringElement m_nameElement;
    protected ListElement m_domains;

    public TargetCertElement(String name)
    {
        super(name, "Associates a cert with one or more domains");
        m_nameElement = new StringElement(this, "name", "User Name", name);
        m_domains = new ListElement(this, "Domains", "List of domains which apply to this cert",
                                    "domain");
    }

    public ListElement getList()
    {
        return m_domains;
    }

    public String getName()
    {
        return m_nameElement.getString();
    }
}
