/*
 * Element names that NamedVariablesTemplate writes and NVTSerializationReader reads back.
 */
package landavio.roep.roepc;

interface NVTSerializationConstants {
  static final String TEMPLATE_DM= "Template";
  static final String PA_DM= "PrintUnassigned";
}
