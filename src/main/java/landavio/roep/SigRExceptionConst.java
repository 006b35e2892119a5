/*
 * Holds the element name shared by the exception writer and reader.
 */
package landavio.roep;

interface SigRExceptionConst {

	public static final String CLASS_NAME_DM = "ClassName";

}
