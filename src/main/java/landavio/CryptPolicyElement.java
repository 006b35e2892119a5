/*
 * Opaque element that reports its type as CryptPolicy_ prepended to OpaqueElement's type.
 */
package landavio;

public class CryptPolicyElement extends OpaqueElement {

    public CryptPolicyElement(Element parent, String name) {
        super(parent,name);
    }
    public CryptPolicyElement(Element parent, String name, String comment) {
        super(parent,name,comment);
    }

    public String getType() {
        return "CryptPolicy_" + super.getType();
    }

}
