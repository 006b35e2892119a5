package landavio.sigobj;

import landavio.jlang.MutableClass;

/**
 * The built-in serialization types of the generators. The index of a group
 * in BI_TYPE_NAMES is the serType used by CodeGenHelper and the generated
 * classes; the first name of a group is the one written back as jType.
 */
public interface CodeGenConstants
{
	public static final String[][] BI_TYPE_NAMES = {
		{"byte"},
		{"char"},
		{"int"},
		{"float"},
		{"long"},
		{"double"},
		{"boolean"},
		{"java.lang.String", "String"},
		{"landavio.xml.XMLElement", "XMLElement"},
		{"landavio.util.ASCIIString", "ASCIIString"},
		{"java.util.Properties", "Properties"}
	};

	/**
	 * Indexed by serType, as BI_TYPE_NAMES.
	 */
	public static final MutableClass[] BI_TYPE_MCS = {
		MutableClass.BYTE,
		MutableClass.CHAR,
		MutableClass.INT,
		MutableClass.FLOAT,
		MutableClass.LONG,
		MutableClass.DOUBLE,
		MutableClass.BOOLEAN,
		new MutableClass(BI_TYPE_NAMES[7][0]),
		new MutableClass(BI_TYPE_NAMES[8][0]),
		new MutableClass(BI_TYPE_NAMES[9][0]),
		new MutableClass(BI_TYPE_NAMES[10][0])
	};

	/**
	 * Indexed by serType, as BI_TYPE_NAMES.
	 */
	public static final MutableClass[] BI_TYPE_ARRAY_MCS = {
		MutableClass.BYTE_ARRAY,
		MutableClass.CHAR_ARRAY,
		MutableClass.INT_ARRAY,
		MutableClass.FLOAT_ARRAY,
		MutableClass.LONG_ARRAY,
		MutableClass.DOUBLE_ARRAY,
		MutableClass.BOOLEAN_ARRAY,
		new MutableClass(BI_TYPE_MCS[7]),
		new MutableClass(BI_TYPE_MCS[8]),
		new MutableClass(BI_TYPE_MCS[9]),
		new MutableClass(BI_TYPE_MCS[10])
	};
}
