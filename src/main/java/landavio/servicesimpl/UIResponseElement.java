package landavio.servicesimpl;

import landavio.ContainerElement;
import landavio.StringElement;

/**
 * A simple container for holding the response from a UIManager process
 * command.  These are used by the UIManager to automatically wrap
 * some exceptions, or to return a requested value to the caller of
 * the process command.
 */
public class UIResponseElement extends ContainerElement {

	protected StringElement dispositionElement;
	protected StringElement nameElement;
	protected StringElement valueElement;

	public UIResponseElement() {
		this("", "");
	}

	public UIResponseElement(String disposition, String name) {
		super("response", "response");
		dispositionElement =
			new StringElement(this, "disposition", "disposition", disposition);
		nameElement =
			new StringElement(this, "element_name", "element name", name);
		valueElement =
			new StringElement(this, "element_value", "element value", "");
		valueElement.setInhibitXMLEncoding();
	}

	public void setResponseValue(String value) {
		valueElement.setString(value);
	}

	public String getResponseValue() {
		return valueElement.getString();
	}

	public void setResponseName(String name) {
		nameElement.setString(name);
	}

	public String getResponseName() {
		return nameElement.getString();
	}

	public void setResponseDisposition(String disposition) {
		dispositionElement.setString(disposition);
	}

	public String getResponseDisposition() {
		return dispositionElement.getString();
	}
}
