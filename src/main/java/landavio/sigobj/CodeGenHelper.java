package landavio.sigobj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import landavio.jlang.MutableClass;
import landavio.jlang.src.DateToken;
import landavio.jlang.src.DeclaredAsPassed;
import landavio.jlang.src.DeclaredWithType;
import landavio.jlang.src.SourceBlock;
import landavio.jlang.src.SourceComment;
import landavio.jlang.src.SourceMethod;
import landavio.jlang.src.SourceTokenCollection;
import landavio.util.Base64;
import landavio.util.StackUtils;
import landavio.xml.XMLElement;

/**
 * A class containing a collection of useful code generation helper methods.
 *
 */
public class CodeGenHelper implements CodeGenConstants
{
	/**
	 * Line separator for the magic header, falling back to "\r\n" when the property is absent.
	 */
	private static String newLineChar = System.getProperty("line.separator", "\r\n");
	/**
	 * Marks a file as regenerable. canModifyGeneratedFile compares a file's first bytes against
	 * exactly this string, so changing it makes every earlier generated file look hand-edited.
	 */
	private static final String GENERATED_MAGIC = "//294094002";
	/**
	 * Encoded with the platform default charset, the same encoding writeGeneratedMagic uses
	 * through getBytes().
	 */
	private static final byte[] GENERATED_MAGIC_BYTES = GENERATED_MAGIC.getBytes();
	
	/** Gets the trace of where the code calling these methods was calling. 
	 * Simply use the expression:
	 * <code>
	 * CodeGenHelper.getCallingTrace()
	 * </code>
	 * */
	public static String getCallingTrace()
	{
		// Index 2 is taken as the frame that called this method, so call it directly rather than
		// through another helper, or the reported frame shifts.
		return StackUtils.currentStack()[2];
	}//getCallingTrace	
	
	/** Gets the appropriate string calling on the getCallingTrace method
	 * of this class as input into a comment.  Simply use the
	 * the expression:
	 * <code>
	 * CodeGenHelper.getCallTraceCommentForGeneration()
	 * </code>
	 * */
	public static String getCallTraceCommentForGeneration()
	{
		return "//*** Code generated from " + StackUtils.currentStack()[2] + " ***";
	}//getCallTraceCommentForGeneration
	
	/**
	 * Create a <u>Must Comment Out</u> source block explaining that the relevant
	 * code calling this method is generated and should not be modified.  It
	 * will also report what code generation class created that code.
	 */
	public static SourceBlock getGenDebugBlockForGeneration()
	{
		// Same frame index as getCallingTrace. A leading "at " is stripped so only the class,
		// method and line remain.
		String caller = StackUtils.currentStack()[2];
		caller = caller.trim();
		if (caller.startsWith("at "))
			caller = caller.substring(3);
		SourceBlock ret = new SourceBlock();
		ret.add("");
		ret.add("/*=====================================================================");
		ret.add(" * Since this code is generated it should not be modified.");
		ret.add(" * Seek out the code listed below if you want to modify how");
		ret.add(" * the following source got generated.");
		ret.add(" * (Code Generation class/line listed below)");
		ret.add(" * " + caller);
		ret.add(" *===================================================================*/");
		ret.add("");
		return ret;
	}//getGenDebugBlockForGeneration

	/**
	 * Write a compile magic to the output stream so that a pre-processor
	 * will know how it can modify the contents of the file (if it's auto-generated).
	 */
	public static void writeGeneratedMagic(OutputStream out) throws IOException
	{
		// The magic must be the very first bytes written, because canModifyGeneratedFile looks
		// only at the start of the file. The following lines tell readers how to opt out of
		// regeneration.
		out.write((GENERATED_MAGIC + newLineChar).getBytes());
		out.write(("//To make this file such that code generation will not" + newLineChar).getBytes());
		out.write(("//attempt an update, delete the number sequence above" + newLineChar).getBytes());
		out.write(("" + newLineChar).getBytes());
	}//writeGeneratedMagic

	/**
	 *Returns true if it appears as if this file can be updated
	 * by a code generator.
	 */
	public static boolean canModifyGeneratedFile(File file) throws IOException
	{
		FileInputStream fIn = new FileInputStream(file);
		boolean ret = canModifyGeneratedFile(fIn);
		fIn.close();
		return ret;
	}//canModifyGeneratedFile
	
	/**
	 *Returns true if it appears as if this file can be updated
	 * by a code generator.
	 */
	public static boolean canModifyGeneratedFile(InputStream in) throws IOException
	{
		// Only the first GENERATED_MAGIC_BYTES.length bytes are examined. An empty or shorter file
		// compares unequal because the unfilled tail of the buffer stays zero.
		byte[] bytes = new byte[GENERATED_MAGIC_BYTES.length];
		in.read(bytes);
		return Arrays.equals(GENERATED_MAGIC_BYTES, bytes);
	}//canModifyGeneratedFile
	
	/**
	 * Return true if the deserialization expression returned by createDeserializationExpression
	 * may throw an exception.
	 */
	public static boolean canThrowDeserializationException(int serType, boolean isArray)
	{
		// Built-in scalar reads (non-negative serType) are treated as not throwing. Custom types
		// (negative serType) and every array read may throw.
		return (serType < 0) || isArray;
	}//canThrowDeserializationException
	
	/**
	 * @param serType the serialization type constant (negative means it is not built in)
	 * @param isArray if this is the deserialization of an array.
	 * @param xmlExpression the expression of the XMLElement that the property is a part of
	 * @param serConstantExpression the serialization constant expression
	 * @param defaultExpression the expression used as the default value
	 * @param type the type of the object (only used if the serType is negative)
	 * @return a SourceTokenCollection created by a call to SigSerialization.readObject(...).
	 * This list of tokens will be declared with the proper cast if serType < 0.
	 */
	public static SourceTokenCollection createDeserializationExpression(
	int serType,
	boolean isArray,
	String xmlExpression,
	String serConstantExpression,
	String defaultExpression,
	MutableClass type) throws CodeGenException
	{
		// These defaults apply to negative serType and to any id without a case. The switch
		// overrides them for the built-in ids 0 to 10.
		String readMethodName = isArray ? "readObjectArray": "readObject";
		//built in serialization type ids
		switch (serType)
		{
			case 0:
				readMethodName = !isArray ? "readByte" : "readByteArray";
				break;
			case 1:
				readMethodName = !isArray ? "readChar" : "readCharArray";
				break;
			case 2:
				readMethodName = !isArray ? "readInt" : "readIntArray";
				break;
			case 3:
				readMethodName = !isArray ? "readFloat" : "readFloatArray";
				break;
			case 4:
				readMethodName = !isArray ? "readLong" : "readLongArray";
				break;
			case 5:
				readMethodName = !isArray ? "readDouble" : "readDoubleArray";
				break;
			case 6:
				readMethodName = !isArray ? "readBoolean" : "readBooleanArray";
				break;
			case 7:
				readMethodName = !isArray ? "readString" : "readStringArray";
				break;
			case 8:
				// XML (8) and Properties (10) have no array read name here, so an array request
				// fails at generation time.
				if (isArray)
					throw new CodeGenException("Cannot deserialize an array of XMLElements");
				readMethodName = "readXML";
				break;
			case 9:
				readMethodName = !isArray ? "readASCIIString" : "readASCIIStringArray";
				break;
			case 10:
				if (isArray)
					throw new CodeGenException("Cannot deserialize an array of java.util.Properties");
				readMethodName = "readProperties";
				break;
		}//switch
		
		SourceTokenCollection ret = new SourceTokenCollection();
		// Only custom types get a cast. type is dereferenced only on this path, so it may be null
		// when serType is not negative.
		if (serType < 0)
			ret.addToken("(" + type.getNameForDeclaration() + ") ");
		// Example: serType 2, isArray false, xml "x", constant "K", default "0" gives
		// landavio.sigobj.SigSerialization.readInt(x, K, 0).
		ret.addToken(SigSerialization.class.getName() + "." + readMethodName + "(" + xmlExpression + ", ");
		ret.addToken(serConstantExpression + ", ");
		ret.addToken(defaultExpression + ")");
		return ret;
	}//createDeserializationExpression
	
	/**
	 * Create a the statement necessary for a built in type.
	 * (This is the same as calling createSerializationStatement(serType, isArray, xmlExpression, valueExpression, serConstantExpression, false))
	 */
	public static SourceBlock createSerializationStatement(
	int serType,
	boolean isArray,
	String xmlExpression,
	String valueExpression,
	String serConstantExpression) throws CodeGenException
	{
		return createSerializationStatement(serType, isArray, xmlExpression, valueExpression, serConstantExpression, false);
	}//createSerializationStatement
	
	/**
	 * Create a the statement necessary for a built in type.
	 * 
	 * @param serType the serialization type constant (negative means it is not built in)
	 * @param isArray if this is the serialization of an array.
	 * @param xmlExpression the expression of the XMLElement that the property is a part of
	 * @param valueExpression the expression for the value to serialize
	 * @param serConstantExpression the serialization constant expression
	 * @param stringMayBeMultiline only used for String types, if the 
	 * string can be long and multiple line. */
	public static SourceBlock createSerializationStatement(
	int serType,
	boolean isArray,
	String xmlExpression,
	String valueExpression,
	String serConstantExpression,
	boolean stringMayBeMultiline) throws CodeGenException
	{
		SourceBlock ret = new SourceBlock();
		// For custom types the generated call assumes the value is a SigSerialization type. This
		// banner is placed above the call so a resulting compile error lands next to an
		// explanation.
		if (serType < 0)
		{
			ret.add("//-------------------------------------------------------------");
			ret.add("//Note that the code generatir assuming that this argument");
			ret.add("//is a " + SigSerialization.class.getName() + ".  A ");
			ret.add("//compiler error (which would bring you to reading this) ");
			ret.add("//indicates it is not such a class.");
			ret.add("//-------------------------------------------------------------");			
		}
		// The id-to-name mapping mirrors createDeserializationExpression. Keep both switches in
		// step, or written values will not be read back by the matching method.
		String writeMethodName = isArray ? "writeObjectArray": "writeObject";
		//built in serialization type ids
		switch (serType)
		{
			case 0:
				writeMethodName = !isArray ? "writeByte" : "writeByteArray";
				break;
			case 1:
				writeMethodName = !isArray ? "writeChar" : "writeCharArray";
				break;
			case 2:
				writeMethodName = !isArray ? "writeInt" : "writeIntArray";
				break;
			case 3:
				writeMethodName = !isArray ? "writeFloat" : "writeFloatArray";
				break;
			case 4:
				writeMethodName = !isArray ? "writeLong" : "writeLongArray";
				break;
			case 5:
				writeMethodName = !isArray ? "writeDouble" : "writeDoubleArray";
				break;
			case 6:
				writeMethodName = !isArray ? "writeBoolean" : "writeBooleanArray";
				break;
			case 7:
				writeMethodName = !isArray ? "writeString" : "writeStringArray";
				break;
			case 8:
				if (isArray)
					throw new CodeGenException("Cannot serialize an array of XMLElements");
				writeMethodName = "writeXML";
				break;
			case 9:
				writeMethodName = !isArray ? "writeASCIIString" : "writeASCIIStringArray";
				break;
			case 10:
				if (isArray)
					throw new CodeGenException("Cannot serialize an array of java.util.Properties");
				writeMethodName = "writeProperties";
				break;
		}//switch
		
		ret.add(SigSerialization.class.getName() + "." + writeMethodName + "(" + xmlExpression + ",");
		// Argument lines are indented under the call. Every pushIndent must be balanced by
		// popIndent before the block is returned.
		ret.pushIndent();
		ret.add(serConstantExpression + ",");
		// Both writeString and writeStringArray calls get the trailing multiline flag. All other
		// types end right after the value.
		if (serType == 7)
		{
			ret.add(valueExpression + ",");
			ret.add((stringMayBeMultiline ? "true" : "false") + ");");
		}
		else
			ret.add(valueExpression + ");");
		ret.popIndent();
		return ret;
	}//createSerializationStatement
	
	/**
	 * Create an expression which would create a MutableClass that can be
	 * used for the MutableClass passed as input.
	 * For instance, if the input is example.Widget, this method
	 * will generate an expression that when compiled is the same as:
	 * <code>
	 * new MutableClass("example.Widget")
	 * </code>
	 * If the input is a primitive, you will get a predefined constant, so if the input 
	 * is an int you will get the same as:
	 * <code>
	 * MutableClass.INT
	 * </code>
	 * If the input is an array, you will get an array containing that type.
	 */
	public static String createMCExpression(MutableClass mc)
	{
		// isArray is captured before mc is replaced, because the replacement is then tested as the
		// element type.
		boolean isArray = mc.isArray();
		if (isArray)
			mc = MutableClass.getArraylessClass(mc);
		if (mc.isPrimitive())
		{
			// These case numbers follow getPrimitiveVal (0 boolean through 8 void), which is a
			// different numbering from the serType ids used above.
			switch(mc.getPrimitiveVal())
			{
				case 0:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".BOOLEAN" : ".BOOLEAN_ARRAY");
				case 1:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".CHAR" : ".CHAR_ARRAY");
				case 2:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".BYTE" : ".BYTE_ARRAY");
				case 3:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".SHORT" : ".SHORT_ARRAY");
				case 4:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ?  ".INT" : ".INT_ARRAY");
				case 5:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".LONG" : ".LONG_ARRAY");
				case 6:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".FLOAT" : ".FLOAT_ARRAY");
				case 7:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".DOUBLE" : ".DOUBLE_ARRAY");
				case 8:
					return landavio.jlang.MutableClass.class.getName() + (!isArray ? ".VOID" : ".VOID_ARRAY");
				default:
					// Unmapped values throw unchecked, so callers need not declare
					// CodeGenException.
					throw new RuntimeException("Unknown Primative Type: " + mc.getPrimitiveVal());
			}//switch
		}//if primitive
		else
		{
			if (isArray)
			{
				// Example: an array of example.Widget yields new landavio.jlang.MutableClass(new
				// landavio.jlang.MutableClass("example.Widget")). The name is placed between quotes
				// without escaping.
				return "new " + landavio.jlang.MutableClass.class.getName() 
						+ "(new " + landavio.jlang.MutableClass.class.getName() 
						+ "(\"" + mc.getFullyQualifiedName() + "\"))";
			}//if non-primitive array
			else
			{
				return "new " + landavio.jlang.MutableClass.class.getName() 
						+ "(\"" + mc.getFullyQualifiedName() + "\")";
			}//else non-primitive non-array
		}//else non-primitive
	}//createMCExpression
	
	/**
	 * Get a version embedding block.
	 */
	public static SourceBlock getVersionEmbeddingBlock(String nameOfXML, String classExpression, String versionExpression)
	{
		SourceBlock ret = new SourceBlock();
		ret.add("//Embed our version into the XML");
		// Emits setVersionInfo(nameOfXML, classExpression, versionExpression); across three
		// indented lines.
		ret.add(SigSerialization.class.getName() + "." + "setVersionInfo(");
		ret.pushIndent();
		ret.add(nameOfXML + ", ");
		ret.add(classExpression + ", ");
		ret.add(versionExpression + ");");
		ret.popIndent();
		return ret;
	}//getVersionEmbeddingBlock
	
	/**
	 * Create a file comment.
	 */
	public static SourceComment createFileComment(String fileName)
	{
		SourceComment ret = new SourceComment();
		ret.add("Name:    " + fileName);
		ret.newLine();
		ret.add("Author:  MACHINE_GENERATED");
		ret.newLine();
		ret.add("Date:    ");
		ret.append(new DateToken(2));
		return ret;
	}//createFileComment
	
	/**
	 * Create a restore method shell.  A restore method is a method which has
	 * the following signature (the param names will change based on what
	 * you pass up).
	 * <code>
	 * landavio.sigobj.SigSerObject restore(
	 * landavio.xml.XMLElement container, 
	 * java.lang.ClassLoader loader) throws landavio.sigobj.SigSerializationException
	 * </code>
	 * 
	 */
	public static SourceMethod createRestoreMethodShell(String xmlVarName, String loaderVerName)
	{
		SourceMethod ret = new SourceMethod("restore");
		ret.setModifier(1);
		ret.setReturnType(new MutableClass(landavio.sigobj.SigSerObject.class.getName()));
		ret.addArgument(new DeclaredAsPassed(
			new MutableClass(landavio.xml.XMLElement.class.getName()), xmlVarName));
		ret.addArgument(new DeclaredAsPassed(
			new MutableClass(ClassLoader.class.getName()), loaderVerName));
		ret.addException(new DeclaredWithType(new MutableClass(SigSerializationException.class.getName())));
		return ret;
	}//createRestoreMethodShell
	
	/**
	 * Create a {@link SigSerObject#getFactoryClassName()} default implementation.
	 */
	public static SourceMethod createDefaultFactoryGetMethod()
	{
		SourceMethod ret = new SourceMethod("getFactoryClassName");
		ret.setModifier(1);
		// The generated body uses getClass(), so a subclass reports its own name, not the
		// declaring class.
		ret.setReturnType(new DeclaredWithType(new MutableClass("java.lang.String")));
		ret.setBody(new SourceBlock().add("return this." + "getClass().getName();"));
		return ret;
	}//createDefaultFactoryGetMethod
	
	/**
	 * Create a getVersion method shell returning an int.
	 */
	public static SourceMethod createGetVersionMethodShell()
	{
		SourceMethod ret = new SourceMethod("getVersion");
		ret.setModifier(1);
		ret.setReturnType(MutableClass.INT);
		return ret;
	}//createGetVersionMethodShell
	
	/** createGetWriteToMethodShell("container") */
	public static SourceMethod createGetWriteToMethodShell()
	{
		// Uses "container" as the default parameter name.
		return createGetWriteToMethodShell("container");
	}//createGetWriteToMethodShell
	
	/**
	 * Create a {@link SigSerObject#writeTo(landavio.xml.XMLElement)} method shell.
	 */
	public static SourceMethod createGetWriteToMethodShell(String xmlName)
	{
		SourceMethod ret = new SourceMethod("writeTo");
		ret.setModifier(1);
		ret.setReturnType(MutableClass.VOID);
		ret.addArgument(new DeclaredAsPassed(
			new MutableClass(landavio.xml.XMLElement.class.getName()), xmlName));
		return ret;
	}//createGetWriteToMethodShell
	
	/**
	 * Read the version attribute from the XMLElement tag. If it can't be read
	 * a CodeGenException is thrown.
	 */
	public static int readVersion(XMLElement element) throws CodeGenException
	{
		// A missing attribute already throws inside readRequiredAttribute. A parse failure is
		// rethrown with the offending text, and the original cause is not kept.
		String verString = readRequiredAttribute(element, "version");
		int ret = 0;
		try
		{
			ret = Integer.parseInt(verString);
		}
		catch (Exception ex)
		{
			throw new CodeGenException(verString + " is not a valid version");
		}
		return ret;
	}//readVersion()
	
	/**
	 * Read the an attribute from the element.  If it can't be read
	 * a CodeGenException is thrown.
	 */
	public static String readRequiredAttribute(XMLElement element, String elementName) throws CodeGenException
	{
		// Only a null result counts as missing. An empty attribute value is returned as is.
		String ret = element.getOptAttribute(elementName);
		if (ret == null)
			throw new CodeGenException("Missing required attribute \""
			+ elementName + "\" in " + element.getElementName());
		return ret;
	}//readRequiredAttribute()
	
	/**
	 * Read an optional attribute from the element, and return the default
	 * value (def) if that attribute does not exist within the element.
	 */
	public static String readOptionalAttribute(XMLElement element, String elementName, String def)
	{
		String ret = element.getOptAttribute(elementName);
		if (ret == null)
			return def;
		return ret;
	}//readOptionalAttribute

	/**
	 * Read an optional attribute from the element, and return the default
	 * value (def) if that attribute does not exist within the element.
	 */
	public static boolean readBooleanAttribute(XMLElement element, String elementName, boolean def)
	{
		String ret = element.getOptAttribute(elementName);
		if (ret == null)
			return def;
		// Any value other than "true" in some letter case, including "yes" or "1", reads as false.
		// Only an absent attribute yields def.
		return "true".equalsIgnoreCase(ret);
	}//readBooleanAttribute
	
	/**
	 * Make the passed in name an acceptable constant name.
	 */
	public static String makeConstantName(String str)
	{
		// Every uppercase letter after the first gets an underscore before it. "maxValue" becomes
		// "MAX_VALUE", and "URLPath" becomes "U_R_L_PATH". An empty string gives an empty result.
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char theChar = str.charAt(i);
			if (i == 0)
				ret.append(Character.toUpperCase(theChar));
			else
			{
				if (Character.isUpperCase(theChar))
				{
					ret.append('_');
					ret.append(theChar);
				}//if isUpperCase
				else
					ret.append(Character.toUpperCase(theChar));
			}//else not first char
		}//for		
		return ret.toString();
	}//makeConstantName
	
	/**
	 * Auto-generate code for a string array.  This code can be used to write code for
	 * auto-generated code that wants to comment on itself (it's an escaping mechanism for
	 * strings that may contain various control characters--of which newline characters is the problem).
	 * When compiled the resulting code should declare the exact same String[] array as passed
	 * as toEncode.
	 *  **/
	public static SourceBlock createCommentSourceBlock(String arrayName, String[] toEncode)
	{
		SourceBlock ret = new SourceBlock();
		// Null and empty arrays get distinct declarations so the generated array matches toEncode
		// exactly.
		if (toEncode == null)
			ret.add("String[] " + arrayName + " = null;");
		else if (toEncode.length == 0)
			ret.add("String[] " + arrayName + " = new String[0];");
		else
		{
			ret.add("String[] " + arrayName + " = new String[] {");
			ret.pushIndent();
			for (int i = 0; i < toEncode.length; i++)
			{
				if (toEncode[i] == null)
					ret.add("null");
				else
				{
					// Each string is emitted Base64-encoded so that newlines, quotes or comment
					// terminators inside it cannot break the generated source. The bytes come from
					// the platform default charset at generation time.
					ret.add("new String(");
					ret.pushIndent();
					ret.add(landavio.util.Base64.class.getName() + ".decode(");
					ret.pushIndent();
					ret.add("\"" +
					Base64.encode(toEncode[i].getBytes()) +
					"\")");
					ret.popIndent();
					ret.add(")");
					ret.popIndent();
				}//else not null String
				// The last element closes the array with "};" instead of a comma, so there is
				// never a trailing separator.
				ret.add(i == (toEncode.length - 1) ? "};" : ",");
			}//for each string
			ret.popIndent();
		}//else have a non-zero array
		return ret;
	}//createCommentSourceBlock

	/**
	 * Escape the passed in String so that it does not contain control characters.
	 */
	public static SourceBlock createEscapedStringBlock(String memberName, String str)
	{
		SourceBlock ret = new SourceBlock();
		// Uses the same Base64 form as createCommentSourceBlock. A null str produces a null
		// literal.
		ret.add("String " + memberName + " = " + getEncodedString(str) + ";");
		return ret;
	}//createEscapedStringBlock
	
	/**
	 * Private auto-generation helper to return code to create a new String.
	 */
	private static String getEncodedString(String str)
	{
		if (str == null)
			return "null";
		return "new String(" +
		landavio.util.Base64.class.getName() + ".decode(" +
		"\"" +
		Base64.encode(str.getBytes()) +
		"\"))";
	}//getEncodedString
	
	/**
	 * Read a <code>Description</code> tag.  This will be null if the tag does not exist.
	 */
	public static String[] readDescription(XMLElement parent)
	{
		XMLElement child = parent.getOptChild("Description");
		if (child == null)
			return null;
		// A Description child whose data is blank also gives null, not an empty array.
		return toMultiLine(child.getTrimmedData());
	}//readDescription

	/**
	 * Find the SerialTyoe to use for a type (return a value of an appropriate
	 * constant of the SerialType).
	 * Returns -1 is not found.
	 */
	public static int toBuiltInSerializableTypeVal(String typeName)
	{
		// Matching is case-insensitive across every alias in a group. The group index is the type
		// value, and the first match wins.
		for (int i = 0; i < BI_TYPE_NAMES.length; i++)
		{
			for (int j = 0; j < BI_TYPE_NAMES[i].length; j++)
			{
				if (typeName.equalsIgnoreCase(BI_TYPE_NAMES[i][j]))
					return i;
			}//for each name in the group
		}//for each group
		return -1;
	}//toBuiltInSerializableTypeVal
	
	/**
	 * Find the SerialTyoe to use for a type val and if the type is an array, and return
	 * an MC which can be used for that type.
	 */
	public static MutableClass toBuiltInSerializableTypeMC(int val, boolean isArray) throws ArrayIndexOutOfBoundsException
	{
		// val must be a valid group index. Passing -1 from toBuiltInSerializableTypeVal throws
		// ArrayIndexOutOfBoundsException rather than returning null.
		return isArray ? BI_TYPE_ARRAY_MCS[val] : BI_TYPE_MCS[val];
	}//toBuiltInSerializableTypeMC

	/**
	 * Convert the passed in string to multiple lines.
	 * If the string is null or blank, null will be returned.
	 */
	private static String[] toMultiLine(String str)
	{
		// Blank input yields null, not an empty array.
		if ((str == null) || ("".equals(str.trim())))
			return null;
		ArrayList ret = new ArrayList();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			int theChar = str.charAt(i);
			// A CR LF or LF CR pair counts as one break, but a repeated character counts as two.
			// "a\r\n\r\nb" gives ["a", "", "b"].
			if ((theChar == '\r') || (theChar == '\n'))
			{
				if (i+1 < str.length())
				{
					int theNextChar = str.charAt(i+1);
					if (((theNextChar == '\r') || (theNextChar == '\n'))
					&& (theNextChar != theChar))
						i++;
				}
				// Each line is trimmed, so indentation inside a Description is lost.
				ret.add(sb.toString().trim());
				sb = new StringBuffer();
			}//if start of new line
			else
				sb.append((char)theChar);
		}//for each character
		ret.add(sb.toString().trim());
		return (String[])ret.toArray(new String[ret.size()]);
	}//toMultiLine
}//CodeGenHelper
