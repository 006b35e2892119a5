/*
 * Rebuilds a NamedVariablesTemplate from the Template text and PrintUnassigned flag that its toXML
 * writes, and supplies arrays of that type.
 */
package landavio.roep.roepc;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

class NVTSerializationReader implements XMLSerializableReader, NVTSerializationConstants {
  public Object fromXML(XMLElement container)
        throws XMLSerializationException {
    String template= XMLSerialization.readString(container, TEMPLATE_DM, null);
    if (template == null)
      throw new XMLSerializationException("Template not found in buffer");
    // A missing PrintUnassigned element defaults to false, and the constructor reparses the
    // template text rather than restoring it part by part.
    return new NamedVariablesTemplate(template, XMLSerialization.readBoolean(container, PA_DM, false));
  }

  public Object[] createArray(int size) {
    return new NamedVariablesTemplate[size];
  }
}
