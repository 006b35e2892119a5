/*
 * A template piece that appends resolved text using the supplied values, or re-emits its raw
 * template form.
 */
package landavio.roep.roepc;

abstract class TemplatePart
{
	abstract void appendToDocument(StringBuffer buf, TemplateValues vars);
	public abstract void reform(StringBuffer buf);
}
