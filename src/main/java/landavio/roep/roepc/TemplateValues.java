/*
 * Supplies template values, looked up either by position or by name.
 */
package landavio.roep.roepc;

public interface TemplateValues
{
	public String getPValue(int pos);
	public String getNamedValue(String name);
}
