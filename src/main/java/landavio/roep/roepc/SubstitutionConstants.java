/*
 * Defines the placeholder names used in code generation templates and their token forms. Each
 * *_TOKEN value is its name wrapped in the open and close delimiters, so NEW_LINE_TOKEN, for
 * example, is "{NEW_LINE}".
 */
package landavio.roep.roepc;

public interface SubstitutionConstants
{
	/**
	 * VariablePart.reform hard-codes the same braces when it writes an unresolved variable back,
	 * so changing the delimiters here means changing them there too.
	 */
	public final static String OPEN_DELIM = "{";
	public final static String CLOSE_DELIM = "}";

	public final static String NEW_LINE = "NEW_LINE";
	public final static String NEW_LINE_TOKEN = OPEN_DELIM + NEW_LINE + CLOSE_DELIM;

	public final static String ATOMIC_IFACE_NAME = "ATOMIC_INTERFACE_NAME";
	public final static String ATOMIC_IFACE_NAME_TOKEN = OPEN_DELIM + ATOMIC_IFACE_NAME + CLOSE_DELIM;

	public final static String FULL_IFACE_NAME = "FULL_INTERFACE_NAME";
	public final static String FULL_IFACE_NAME_TOKEN = OPEN_DELIM + FULL_IFACE_NAME + CLOSE_DELIM;

	public final static String STUB_OR_SKEL = "STUB_OR_SKEL";
	public final static String STUB_OR_SKEL_TOKEN = OPEN_DELIM + STUB_OR_SKEL + CLOSE_DELIM;

	public final static String GEN_DATE = "GENERATION_DATE";
	public final static String GEN_DATE_TOKEN = OPEN_DELIM + GEN_DATE + CLOSE_DELIM;

	public final static String GEN_YEAR = "GENERATION_YEAR";
	public final static String GEN_YEAR_TOKEN = OPEN_DELIM + GEN_YEAR + CLOSE_DELIM;

	public final static String INDENT = "INDENT";
	public final static String INDENT_TOKEN = OPEN_DELIM + INDENT + CLOSE_DELIM;

	public final static String JAVA_MODIFIERS = "JAVA_MODIFIERS";
	public final static String JAVA_MODIFIERS_TOKEN = OPEN_DELIM + JAVA_MODIFIERS + CLOSE_DELIM;
}
