/*
 * A template variable that tries to substitute its value. When the subclass reports that it has no
 * value, it writes "{name}" back unchanged, so the placeholder survives in the output.
 */
package landavio.roep.roepc;

abstract class VariablePart
	extends TemplatePart
	implements NamedVariableConstants
{
	private final boolean m_printUnassigned;

	VariablePart(boolean printUnassigned)
	{
		m_printUnassigned = printUnassigned;
	}

	public final void appendToDocument(StringBuffer buf, TemplateValues vars)
	{
		if(!appendImpl(buf, vars))
			reform(buf);
	}

	public final void reform(StringBuffer buf)
	{
		buf.append('{');
		buf.append(getVariableName());
		buf.append('}');
	}
	
	abstract boolean appendImpl(StringBuffer buf, TemplateValues vars);
	abstract String getVariableName();
}
