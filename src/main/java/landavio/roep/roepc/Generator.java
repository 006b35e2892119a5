/*
 * Generates the Java source for two classes from one remote interface model: a client-side stub
 * that packs calls into requests, and a server-side skeleton that unpacks them and calls the real
 * implementation. The bytes go to two separate output streams. generate drives a fixed sequence of
 * steps: banner, package and class openings, skeleton constants, constructors, stub methods,
 * skeleton methods, and closing braces. A single TemplateValuesCollection is shared and changed
 * along the way. Both sides derive method hashes and encoded signatures from the same ROEPCUtils
 * calls, so the hash a stub sends matches a constant the skeleton compares against. unpackFromXML
 * and serializeMemberIntoXML pick a serialization call from the kind of each value. Library class
 * names are resolved lazily through Class.forName.
 */
package landavio.roep.roepc;

import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;

import landavio.Assert;
import landavio.jlang.MutableClass;
import landavio.jlang.MutableMethod;
import landavio.roep.ROEPNaming;

/**
 * The generator object code creation logic
 */
class Generator implements SubstitutionConstants, ROEPNaming, JavaTokens { 
  /** The generated arg prefix */
  private static final String ARG_PREFIX     = "arg";
  /** The method return local variable */
  private static final String RETURN_DM      = "ret";
  /** The exception variable */
  private static final String EXCEPTION_DM   = "ex";
  /** The xml element variable */
  private static final String XML_ELEMENT_DM = "xmlElement";
  /** The request variable */
  private static final String R_REQ_DM       = "rRequest";
  /** The response variable */
  private static final String R_RESP_DM      = "rResponse";
  /** The return data member name */
  private static final String RETURN_DM_NAME = "METHOD_RETURN_DM";
  /** The name of the method to get the implementation of the remote object */
  private static final String GET_TO_MN      = "_getTargetObject";
  /** The data member name on skel to hold the name of the stub */
  private static final String STUB_NAME_ON_SKEL_DM = "s_stubName";
  /** The prefix of the method information on the skeleton */
  private static final String MMPREFIX_ON_SKEL_DM  = "s_hashOf";
  
  /** The header of the skel */
  private NamedVariablesTemplate m_skelHeader;
  /** The header of the stub */
  private NamedVariablesTemplate m_stubHeader;
  /** The constructors of the skel */
  private NamedVariablesTemplate m_skelConstructors;
  /** The constructors of the stub */
  private NamedVariablesTemplate m_stubConstructors;
  /** New line string */
  private String m_newLine;
  /** New line bytes */
  private byte[] m_newLineBytes;
  /** Indentation string */
  private String m_indent;
  /** Bytes to write for an indentation **/
  private byte[] m_indentBytes;
  /** Indentation strings */
  private String[] m_indents;
  /** The commonmcs */
  private CommonMCs m_commonMCs;
  
  // STANDARD TEMPLATE CODE
  /**
   * The common banner for the generated files
   */
  private static final String BANNER =
    "/* Copyright (c) {GENERATION_YEAR}, Example Systems Inc.  All Rights Reserved */{NEW_LINE}{NEW_LINE}/**{NEW_LINE} * Name: {ATOMIC_INTERFACE_NAME}{STUB_OR_SKEL}.java{NEW_LINE} * Author: MACHINE GENERATED{NEW_LINE} * Date: {GENERATION_DATE}{NEW_LINE} *{NEW_LINE} * Summary:{NEW_LINE} *   This class has been machine generated.  Do not modify!{NEW_LINE} */"
  ;
  
  /**
   * The constructor template (which will be used for class init from derived subclasses
   */
  private static final String STUB_CONSTRUCTORS =
    "{NEW_LINE}{NEW_LINE}{INDENT}/**{NEW_LINE}{INDENT} * Constructor for dynamic class creation{NEW_LINE}{INDENT} *{NEW_LINE}{INDENT} */{NEW_LINE}{INDENT}public {ATOMIC_INTERFACE_NAME}{STUB_OR_SKEL}() \\{{NEW_LINE}{INDENT}  super();{NEW_LINE}{INDENT}}{NEW_LINE}{INDENT}{NEW_LINE}{INDENT}/**{NEW_LINE}{INDENT} * Constructor for explicit stub creation{NEW_LINE}{INDENT} *{NEW_LINE}{INDENT} *@param client the UIClient instance{NEW_LINE}{INDENT} *@param fullPath the full Element path to the anchored stub at server{NEW_LINE}{INDENT} *{NEW_LINE}{INDENT} */{NEW_LINE}{INDENT}public {ATOMIC_INTERFACE_NAME}{STUB_OR_SKEL}(" + 
    uiClientClass().getName() + " client, String[] fullPath) \\{" + 
    "{NEW_LINE}" + 
    "{INDENT}" + 
    "  super();" + 
    "{NEW_LINE}" + 
    "{INDENT}" + 
    "  _join(client, fullPath);" + 
    "{NEW_LINE}" + 
    "{INDENT}" + 
    "}" + 
    "{NEW_LINE}" + 
    "" + 
    "{NEW_LINE}"
        ;

    /**
   * The constructor template (which will be used for class init from derived subclasses
   */
  private static final String SKEL_CONSTRUCTORS =
    "{NEW_LINE}{NEW_LINE}{INDENT}/**{NEW_LINE}{INDENT} * Constructor {NEW_LINE}{INDENT} *{NEW_LINE}{INDENT} */{NEW_LINE}{INDENT}public {ATOMIC_INTERFACE_NAME}{STUB_OR_SKEL}() \\{{NEW_LINE}{INDENT}  super(\"Remote Skeleton for {ATOMIC_INTERFACE_NAME} interface \");{NEW_LINE}{INDENT}}{NEW_LINE}{INDENT}{NEW_LINE}{INDENT}/**{NEW_LINE}{INDENT} * PAssthrough constructor (for subclasses) {NEW_LINE}{INDENT} *{NEW_LINE}{INDENT} */{NEW_LINE}{INDENT}public {ATOMIC_INTERFACE_NAME}{STUB_OR_SKEL}(String comment) \\{{NEW_LINE}{INDENT}  super(comment);{NEW_LINE}{INDENT}}{NEW_LINE}{NEW_LINE}"
  ;

  /**
   * CTOR
   *
   */
  Generator() {
    // Falls back to "\r\n" when the property is absent. The bytes are cached once, so every later
    // newline write reuses the same array.
    m_newLine = System.getProperty("line.separator", "\r\n");
    // String.getBytes() uses the platform default charset, and so does every other write in this
    // class. The generated files are therefore encoded in that charset.
    m_newLineBytes = m_newLine.getBytes();
    m_indent = "  ";
    m_indentBytes = m_indent.getBytes();
    // Indexed by nesting depth, from 0 (empty) to 7 (seven copies of m_indent). writeLine indexes
    // this array directly, so a level above 7 throws ArrayIndexOutOfBoundsException.
    m_indents = new String[]{
        "",
        m_indent,
        m_indent + m_indent,
        m_indent + m_indent + m_indent,
        m_indent + m_indent + m_indent + m_indent,
        m_indent + m_indent + m_indent + m_indent + m_indent,
        m_indent + m_indent + m_indent + m_indent + m_indent + m_indent,
        m_indent + m_indent + m_indent + m_indent + m_indent + m_indent + m_indent
    };

    // Both headers are built from the same BANNER text. They differ only in the STUB_OR_SKEL value
    // present in the collection when they are formatted.
    m_skelHeader = new NamedVariablesTemplate(BANNER, true);
    m_stubHeader = new NamedVariablesTemplate(BANNER, true);

    // The skeleton and stub constructor texts differ. The stub adds a constructor that takes the
    // UIClient and a path and calls _join.
    m_skelConstructors = new NamedVariablesTemplate(SKEL_CONSTRUCTORS, true);
    m_stubConstructors = new NamedVariablesTemplate(STUB_CONSTRUCTORS, true);
    
    // The shared CommonMCs instance supplies the MutableClass constants used by every isA test in
    // the type dispatch below.
    m_commonMCs = CommonMCs.getInstance();
  }
  /**
   * Generate the code for the target MutableClass
   *
   * @param target the target MutableClass
   * @param stubOut where the stub code goes
   * @param skelOut where the skel code goes
   */
  void generate(MutableClass target, OutputStream stubOut, OutputStream skelOut)
      throws Exception {
    // Create the template values collection
    TemplateValuesCollection col = new TemplateValuesCollection();
    // Reads the same property with the same default as m_newLine, so template text and directly
    // written text end lines the same way.
    col.addNamedValue("NEW_LINE", System.getProperty("line.separator", "\r\n"));
    // Template text uses this name to build the class names ATOMIC_INTERFACE_NAME + "_stub" /
    // "_skel" in the banner and constructors. openClasses builds the class names from
    // target.getAtomicName() itself, so the two must agree.
    col.addNamedValue("ATOMIC_INTERFACE_NAME", target.getAtomicName());
    // The year and the full date come from two separate Date instances, each created at its own
    // call.
    col.addNamedValue("GENERATION_YEAR",
                      (new SimpleDateFormat("yyyy")).format(new Date()));
    col.addNamedValue("GENERATION_DATE", new Date().toString());
    col.addNamedValue("INDENT", m_indent);

    // Output the banner
    genPageTops(target, stubOut, skelOut, col);

    // Header
    newLine(stubOut, 2);
    // The banner ends with the closing comment marker and no newline. Two newlines therefore leave
    // one blank line before the package statement. Each later step appends to both streams, so the
    // order of calls below fixes the layout of the generated files.
    newLine(skelOut, 2);

    // Open the classes
    openClasses(target, stubOut, skelOut, col);
    
    // Data members (on skel)
    addDataMembers(target, stubOut, skelOut, col);

    // Constructors
    addConstructors(target, stubOut, skelOut, col);

    // Stub methods
    addStubMethods(target, stubOut, col);
    
    // Skel methods
    addSkelMethods(target, skelOut, col);
    
    // Close the classes
    closeClass(target, stubOut, skelOut, col);
  }

  /**
   * Generate the banners part for the stub/skel
   *
   * @param stubOut the stub output stream
   * @param skelOut the skel output stream
   * @param col the values collection
   */
  private void genPageTops(MutableClass target, OutputStream stubOut,
                         OutputStream skelOut, TemplateValuesCollection col)
      throws Exception {
    // The collection is shared, so STUB_OR_SKEL must be set right before each format. After this
    // method it is left at "_skel" until addConstructors sets it again.
    col.addNamedValue("STUB_OR_SKEL", "_stub");
    // The formatted template text becomes bytes in the default charset and goes straight to the
    // stream, with no trailing newline.
    stubOut.write(m_stubHeader.format(col).getBytes());
    col.addNamedValue("STUB_OR_SKEL", "_skel");
    skelOut.write(m_skelHeader.format(col).getBytes());
  }

  /**
   * Open the class definition
   *
   * @param target the target MutableClass we are extending/modeling
   * @param stubOut the stub output stream
   * @param skelOut the skel output stream
   * @param col the values collection
   */
  private void openClasses(MutableClass target, OutputStream stubOut, OutputStream skelOut,
                          TemplateValuesCollection col)
      throws Exception {
    // A null package name means the default package, so no package statement or blank line is
    // written.
    if (target.getPackageName() != null) {
      writeLine(stubOut, "package " + target.getPackageName() + ";", 0);
      writeLine(skelOut, "package " + target.getPackageName() + ";", 0);
      newLine(stubOut);
      newLine(skelOut);
    }
    // The stub declaration is written piece by piece: the Javadoc, then the class name, then the
    // extends clause, then the implements clause with the opening brace.
    stubOut.write((     "/**" + m_newLine).getBytes());
    stubOut.write((" * <b>This class has been machine generated by the roepc generator.  It " + 
      "should not be used programmatically</b>" + m_newLine).getBytes());
    stubOut.write((" */ " + m_newLine).getBytes());
    stubOut.write(("public class " + target.getAtomicName() + "_stub" + 
            m_newLine).getBytes());
    // The superclass name comes from ROEPCUtils. The stub implements the interface by its full
    // name, so a stub instance can stand wherever the interface type is expected.
    stubOut.write((m_indents[1] + "extends" + " " + 
      (ROEPCUtils.getStubSuperclass(target)) + 
            m_newLine).getBytes());
    // m_indent is the same string as m_indents[1], so the extends and implements lines line up.
    stubOut.write((m_indent + "implements" + " " + 
      target.getName() + " " +
      "{" + 
            m_newLine).getBytes());
    
    // The skeleton does not implement the interface. It only extends the skeleton superclass and
    // reaches the implementation through _getTargetObject.
    skelOut.write((     "/**" + m_newLine).getBytes());
    skelOut.write((" * <b>This class has been machine generated by the roepc generator.  It " + 
      "should not be used programmatically</b>" + m_newLine).getBytes());
    skelOut.write((" */ " + m_newLine).getBytes());
    skelOut.write(("public class " + target.getAtomicName() + "_skel" + 
            m_newLine).getBytes());
    skelOut.write((      m_indents[1] + "extends" + " " +
      (ROEPCUtils.getSkelSuperclass(target)) + " " + 
      "{" + m_newLine).getBytes());

    // One newline per stream separates the opening brace from the members that follow.
    newLine(stubOut);
    newLine(skelOut);
  }

  /**
   * Write the data member definitions (stub/skel), specifically...
   * <ul>
   * <li>the fully qualified name of the stub as a string on skel</li>
   * <li>1 definition for each remote method on skel</li>
   * </ul>
   *
   * @param target the target MutableClass we are extending/modeling
   * @param stubOut the stub output stream
   * @param skelOut the skel output stream
   * @param col the values collection
   */
   private void addDataMembers(MutableClass target, OutputStream stubOut, OutputStream skelOut,
                          TemplateValuesCollection col)
      throws Exception {
    // The data members go only to the skeleton stream. The stub stream gets nothing from this
    // method.
    newLine(skelOut);
    comment(skelOut, "Name of the stub class, determined at generation time", 1);
    
    // For a target named p.Foo this writes `private static final java.lang.String
    // s_stubName="p.Foo_stub";`. It uses the full target name, unlike the class names, which use
    // the atomic name. getStubClassName in the skeleton returns this value.
    skelOut.write(( m_indents[1] + "private" + " " + 
      "static" + " " + 
      "final" + " " + 
      (stringClass().getName()) + " " + 
      STUB_NAME_ON_SKEL_DM + "=" + "\"" + 
      target.getName() + "_stub" + "\"" + ";" + 
        m_newLine).getBytes());

    // A blank line and a comment separate the stub-name constant from the hash constants.
    newLine(skelOut);
    comment(skelOut, "Predefine the hashes of the remoted methods", 1);
    // One int constant is written per declared method. Its name is s_hashOf followed by the
    // encoded signature, and its value is hashRMethod. skelInvoke compares request hashes against
    // these names, and the stub writes the same hash literal into each request.
    MutableMethod[] methods = target.getDeclaredMethods();
    for (int i = 0;i < methods.length;  i++) {
      // The constant has no spaces around "=". The generated code compiles the same either way.
      skelOut.write((  m_indents[1] + "private" + " " + 
      "static" + " " + 
      "final" + " " + 
      "int" + " " + 
      MMPREFIX_ON_SKEL_DM + ROEPCUtils.encodeMethodSig(methods[i]) + 
      "=" + ROEPCUtils.hashRMethod(methods[i]) + ";" + 
        m_newLine).getBytes());
    }
  }


  /**
   * Add the constructors to the stubout/skelout
   *
   * @param target the target MutableClass we are extending/modeling
   * @param stubOut the stub output stream
   * @param skelOut the skel output stream
   * @param col the values collection
   */
  private void addConstructors(MutableClass target, OutputStream stubOut, OutputStream skelOut,
                               TemplateValuesCollection col)
      throws Exception {
    // This will be a self named stub + skel
    col.addNamedValue("STUB_OR_SKEL", "_stub");
    // The stub gets a no-argument constructor and one that takes a UIClient and a String[] path
    // and calls _join. The UIClient class name was resolved when Generator's static fields were
    // initialized.
    stubOut.write(m_stubConstructors.format(col).getBytes()); 
    // Resetting STUB_OR_SKEL is needed because genPageTops left it at "_skel" and the stub
    // template was formatted with "_stub" just before.
    col.addNamedValue("STUB_OR_SKEL", "_skel");
    skelOut.write(m_skelConstructors.format(col).getBytes());
  }


  /**
   * Add the stub methods to the stubout
   *
   * @param target the target MutableClass we are extending/modeling
   * @param stubOut the stub output stream
   * @param col the values collection
   */
  private void addStubMethods(MutableClass target, OutputStream stubOut,
                          TemplateValuesCollection col)
      throws Exception {
    // Get the methods
    MutableMethod[] methods = target.getDeclaredMethods();
    
    // Each pass writes one complete stub method in this order: the request is built, the arguments
    // are serialized, the remote call is made under try/catch, the response is checked for
    // failures, and the return value is unpacked.
    for (int i = 0;i < methods.length;  i++) {
      // Fetched once and used by both exception-handling sections below. The unpack section
      // fetches the list again.
      MutableClass[] exceptionMCs = methods[i].getOrderedExceptionTypes();
      
      // Begin method
      stubOut.write((      m_indent + ppMethodForStubGen(methods[i]) + " " + 
        "{" + 
        m_newLine).getBytes());

      // Create request
      comment(stubOut, "Create and initialize the SigRRequest", 2);
      // The SigRRequest class name is written fully qualified, so the generated file needs no
      // import for it.
      stubOut.write((  m_indent + m_indent + (sigRRequestClass().getName()) + 
                       " " + R_REQ_DM + " " + "=" + " " + "new" + " " + 
        (sigRRequestClass().getName()) + "(" + ")" + ";" + 
        m_newLine).getBytes());

      // The literal hash is identical to the skeleton constant for this method, since both come
      // from ROEPCUtils.hashRMethod. That match is what lets skelInvoke route the call.
      stubOut.write((  m_indent + m_indent + R_REQ_DM + "." + 
        "setMethodHash" + "(" + ROEPCUtils.hashRMethod(methods[i]) + 
        ")" + ";" + 
        m_newLine).getBytes());

      // The encoded signature goes in as a string literal. The skeleton uses the same text as its
      // constant suffix and as the name of its invocation method.
      stubOut.write((  m_indent + m_indent + R_REQ_DM + "." + 
        "setAtomicMethodName" + "(" + "\"" + 
        ROEPCUtils.encodeMethodSig(methods[i]) + "\"" + ")" + ";" + 
        m_newLine).getBytes());

      // The request carries the stub's getPathToRoot() value as its full path.
      stubOut.write((  m_indent + m_indent + R_REQ_DM + "." + 
        "setFullPath" + "(" + "this" + "." + "getPathToRoot" + "(" + 
        ")" + ")" + ";" + 
        m_newLine).getBytes());


      // Set the arguments
      newLine(stubOut);
      // A comment at indent level 2 places it inside the generated method body.
      comment(stubOut, "Set the arguments on the request (if there are any)", 2);
      // The generated stub gets a local xmlElement holding the request's argument element. Every
      // argument is written into it, and it is reassigned later for the return value.
      stubOut.write((  m_indent + m_indent + 
        (xmlElementClass().getName()) + " " + XML_ELEMENT_DM + " " + "=" + " " + 
        R_REQ_DM + "." + "getArguments" + "(" + ")" + ";" + 
        m_newLine).getBytes());

      // Parameter j is written from local argj under the quoted name "argj". For example, a second
      // int parameter produces `XMLSerialization.writeInt(xmlElement, "arg1", arg1);` with the
      // full class name. The true flag matters only for remote-object parameters.
      MutableClass[] args = methods[i].getParameterTypes();
      for (int j = 0;j < args.length;  j++) {
        serializeMemberIntoXML(stubOut, m_indent + m_indent, XML_ELEMENT_DM,
                               ARG_PREFIX + j, args[j], true);
      }

      // A blank line after the argument block.
      stubOut.write(m_newLineBytes);
      
      // Assign the return
      stubOut.write((      m_indent + m_indent + "//" + 
        "Assign the reply variable" + m_newLine).getBytes());

      // rResponse starts as null so it is definitely assigned after the try. Every catch block
      // written below ends in a throw, so code after the try runs only after a successful
      // _remoteInvoke.
      stubOut.write((  m_indent + m_indent +
                       (sigRResponseClass().getName()) + " " + R_RESP_DM + 
        " " + "=" + " " + "null" + ";" + 
       m_newLine).getBytes());

      // Wrap in try/catch
      stubOut.write((      m_indent + m_indent + "//" + 
        "Wrap remote call in try/catch" + m_newLine).getBytes());
      
      // Only the _remoteInvoke call sits inside the try. Argument serialization happens before it
      // and is not covered by these catches.
      stubOut.write((  m_indent + m_indent + "try" + " " + "{" + 
        m_newLine).getBytes());
      stubOut.write((  m_indent + m_indent + m_indent + R_RESP_DM + 
        " " + "=" + " " + "this" + "." + "_remoteInvoke" + 
        "(" + R_REQ_DM + ")" + ";" + 
        m_newLine).getBytes());
      stubOut.write((  m_indent + m_indent + "}" + 
        m_newLine).getBytes());
        
      // Client Network Exceptions
      stubOut.write((  m_indent + m_indent + "catch" + "(" + 
        (socketExceptionClass().getName()) + 
        " " + EXCEPTION_DM + ")" + " " + "{" + 
        m_newLine).getBytes());
      // The SocketException catch is written before the general Exception catch. SocketException
      // is a subclass of Exception, and Java rejects a catch clause made unreachable by an earlier
      // broader one.
      stubOut.write((  m_indent + m_indent + m_indent + "//" + 
        "Translate SocketExceptions into " +
        (clientNetworkExceptionClass().getName()) + 
        m_newLine).getBytes());
      // Every SocketException becomes a ClientNetworkException that wraps the original.
      stubOut.write((  m_indent + m_indent + m_indent + 
        "throw" + " " + "new" + " " + 
        (clientNetworkExceptionClass().getName()) + 
        "(" + EXCEPTION_DM + ")" + ";" + 
        m_newLine).getBytes());
      // Closes the SocketException catch. The general Exception catch opens next.
      stubOut.write((  m_indent + m_indent + "}" + 
        m_newLine).getBytes());

      // Any others exceptions
      stubOut.write((  m_indent + m_indent + "catch" + "(" +
       (exceptionClass().getName()) + 
        " " + EXCEPTION_DM + ")" + " " + "{" + 
       m_newLine).getBytes());

      // Handle checked exceptions
      if (exceptionMCs != null) {
        // With no declared exceptions, no instanceof tests are written and every caught exception
        // goes to the runtime rethrow below.
        if (exceptionMCs.length > 0) {
          stubOut.write((  m_indent + m_indent + m_indent + "//" + 
            "Try to throw the exception as a checked exception" + m_newLine).getBytes());
          
          // One instanceof test and cast-rethrow is written per declared exception, in the order
          // getOrderedExceptionTypes returns them. The first matching type wins at run time.
          for (int j = 0; j < exceptionMCs.length;  j++) {
            stubOut.write((  m_indent + m_indent + m_indent + "if" + 
              "(" + EXCEPTION_DM + " " + "instanceof" + " " + 
              exceptionMCs[j].getName() + ")" + " " + "{" + 
              m_newLine).getBytes());
            // The cast is needed because ex is declared as Exception. The generated method's
            // throws clause lists these same types, so the rethrow compiles.
            stubOut.write((  m_indent + m_indent + m_indent + m_indent + 
              "throw" + " " + "(" + exceptionMCs[j].getName() + 
              ")" + " " + EXCEPTION_DM + ";" + 
              m_newLine).getBytes());
            stubOut.write((  m_indent + m_indent + m_indent + "}" + 
              m_newLine).getBytes());
          }
        }
      }

      // Runtime
      stubOut.write((  m_indent + m_indent + m_indent + "throw" + " " + 
        "(" + "(" + EXCEPTION_DM + " " + "instanceof" + " " + 
        (runtimeExceptionClass().getName()) + ")" + "?" +
        "(" +
        (runtimeExceptionClass().getName()) + ")" + EXCEPTION_DM + 
        ":" + "(" + "new" + " " + 
        (stubRuntimeExceptionWrapperClass().getName()) + "(" + EXCEPTION_DM + 
        ")" + ")" + ")" + ";" + 
        m_newLine).getBytes());

      // The conditional throw just written rethrows a RuntimeException unchanged and wraps
      // anything else in StubRuntimeExceptionWrapper. Every path out of this catch therefore
      // throws.
      stubOut.write((  m_indent + m_indent + "}" + 
        m_newLine).getBytes());
      
      // A blank line follows the try/catch block.
      stubOut.write(m_newLineBytes);

      // Check results for exceptions
      stubOut.write((      m_indent + m_indent + "//" + 
        "Check for server-side rumtime errors/exceptions" + m_newLine).getBytes());
      // The response is checked in a fixed order: a server-side runtime exception, then an error,
      // then a normal exception. Only a response that passes all three reaches the return
      // unpacking.
      stubOut.write((  m_indent + m_indent + "if" + "(" + R_RESP_DM + 
        "." + "wasRuntimeException" + "(" + ")" + ")" + " " + 
        "{" + m_newLine).getBytes());
      // The runtime exception carried in the response is thrown directly.
      stubOut.write((  m_indent + m_indent + m_indent + "throw" +
        " " + R_RESP_DM + "." + "getSigRRuntimeException" +
        "(" + ")" + ";" + m_newLine).getBytes());
      stubOut.write((  m_indent + m_indent + "}" + 
        m_newLine).getBytes());

      // A server-side error carried in the response is thrown the same way.
      stubOut.write((  m_indent + m_indent + "if" + "(" + R_RESP_DM + 
        "." + "wasError" + "(" + ")" + ")" + " " + "{" + 
        m_newLine).getBytes());
      stubOut.write((  m_indent + m_indent + m_indent + "throw" + 
        " " + R_RESP_DM + "." + "getSigRError" + "(" + ")" + 
        ";" + m_newLine).getBytes());
      stubOut.write((  m_indent + m_indent + "}" + 
        m_newLine).getBytes());


      // First check for checked exceptions
      stubOut.write((  m_indent + m_indent + "//" + 
        "Check for checked exceptions" + m_newLine).getBytes());
      // Inside this branch the generated local ex is declared as SigRException, the type
      // getSigRException returns.
      stubOut.write((  m_indent + m_indent + "if" + "(" + R_RESP_DM + 
        "." + "wasNormalException" + "(" + ")" + ")" + " " + 
        "{" + m_newLine).getBytes());
      // This ex is a new local inside the if block, so it does not clash with the ex of the
      // earlier catch clauses.
      stubOut.write((  m_indent + m_indent + m_indent + (
                            sigRExceptionClass().getName()) + 
        " " + EXCEPTION_DM + " " + "=" + " " + R_RESP_DM + 
        "." + "getSigRException" + "(" + ")" + ";" + 
        m_newLine).getBytes());

      if (exceptionMCs != null) {
        if (exceptionMCs.length > 0) {
          stubOut.write((  m_indent + m_indent + m_indent + "//" + 
            "Try to throw the exception as a checked exception" + m_newLine).getBytes());
          
          for (int j = 0; j < exceptionMCs.length;  j++) {
            // Unlike the earlier catch block, only declared exceptions that are SigRException
            // subtypes get a test here. The value in ex is typed SigRException, so those are the
            // types it can be cast to.
            if (exceptionMCs[j].isA(m_commonMCs.SIG_R_EXCEPTION)) {
              stubOut.write((  m_indent + m_indent + m_indent + "if" + 
                "(" + EXCEPTION_DM + " " + "instanceof" + " " + 
                exceptionMCs[j].getName() + ")" + " " + "{" + 
                m_newLine).getBytes());
              
              stubOut.write((  m_indent + m_indent + m_indent + m_indent + 
                "throw" + " " + "(" + exceptionMCs[j].getName() + 
                ")" + " " + EXCEPTION_DM + ";" + 
                m_newLine).getBytes());
                
              stubOut.write((  m_indent + m_indent + m_indent + "}" + 
                m_newLine).getBytes());
            }
          }
        }
      }
      
      // Any normal exception that matched no declared type is wrapped in
      // StubRuntimeExceptionWrapper. This branch therefore always throws.
      stubOut.write((  m_indent + m_indent + m_indent + "throw" + " " + 
        "new" + " " + 
        (stubRuntimeExceptionWrapperClass().getName()) + "(" + 
        EXCEPTION_DM + ")" + ";" + 
        m_newLine).getBytes());
      stubOut.write((  m_indent + m_indent + "}" + 
        m_newLine).getBytes());

      // Two blank lines end the response checks.
      stubOut.write(m_newLineBytes);
      stubOut.write(m_newLineBytes);

      // Get the result.  If the method returns a value then unpack
      // and return the value
      if ((methods[i].getReturnType() != null) && !methods[i].getReturnType().equals(MutableClass.VOID)) {
        // Unpack the result
        stubOut.write((  m_indent + m_indent + "//" + 
          "Unpack the results" + m_newLine).getBytes());
        
        // The unpacking gets its own try, because reading the return value can raise exceptions
        // that are rethrown the same way as remote-call failures.
        stubOut.write((  m_indent + m_indent + "try" + " " + "{" + 
          m_newLine).getBytes());
        // Reuses the xmlElement local declared for the arguments, now pointing at the response's
        // return element.
        stubOut.write((  m_indent + m_indent + m_indent + XML_ELEMENT_DM + 
          " " + "=" + " " + R_RESP_DM + "." + "getReturn()" + 
          ";" + m_newLine).getBytes());

        // Passing "return " as the prefix makes the read call's result the method's return value.
        // For an int return this writes `return XMLSerialization.readInt(xmlElement,
        // METHOD_RETURN_DM, 0);` across several lines. The name is passed unquoted, and the
        // skeleton writes the return under the same identifier, so it must resolve in both
        // generated classes.
        unpackFromXML(stubOut, "return ", m_indent + m_indent + m_indent,
                      XML_ELEMENT_DM, RETURN_DM_NAME, methods[i].getReturnType(), true);
        
        
        // Closes the unpacking try. Its catch follows.
        stubOut.write((  m_indent + m_indent + "}" + 
          m_newLine).getBytes());

        // This catch handles any Exception raised while reading the return value. It rethrows the
        // same way the remote-call catch did.
        stubOut.write((  m_indent + m_indent + "catch" + "(" + 
          (exceptionClass().getName()) + " " + EXCEPTION_DM + ")" + 
          " " + "{" + 
          m_newLine).getBytes());
        
        // The list is fetched again. The checked-exception rethrows below repeat the ones in the
        // remote-call catch.
        exceptionMCs = methods[i].getOrderedExceptionTypes();
        if (exceptionMCs != null) {
          if (exceptionMCs.length > 0) {
            stubOut.write((
              m_indent + m_indent + m_indent + "//" + 
              "Try to throw the exception as a checked exception" + 
              m_newLine).getBytes());
            
            // As in the remote-call catch, every declared exception gets an instanceof test, in
            // list order, before the runtime fallback.
            for (int j = 0; j < exceptionMCs.length;  j++) {
              stubOut.write((
                m_indent + m_indent + m_indent + "if" + "(" + 
                EXCEPTION_DM + " " + "instanceof" + " " + 
                exceptionMCs[j].getName() + ")" + " " + "{" + 
                m_newLine).getBytes());
              stubOut.write((
                m_indent + m_indent + m_indent + m_indent + "throw"
                + " " + "(" + exceptionMCs[j].getName() + ")" + 
                " " + EXCEPTION_DM + ";" + m_newLine).getBytes());
              stubOut.write((
                m_indent + m_indent + m_indent + "}" + 
                m_newLine).getBytes());
            }
          }
        }

        
        // Runtime
        stubOut.write((  m_indent + m_indent + m_indent + "throw" + " " +
          "(" + "(" + EXCEPTION_DM + " " + "instanceof" + " " + 
          (runtimeExceptionClass().getName()) + ")" + "?" + 
          "(" +
          (runtimeExceptionClass().getName()) + ")" + EXCEPTION_DM + 
          ":" + "(" +
"new" + " " + 
          (stubRuntimeExceptionWrapperClass().getName()) + "(" + EXCEPTION_DM + 
          ")" + ")" + ")" + ";" + 
          m_newLine).getBytes());

        // Closes the unpacking catch, which ends in a throw on every path.
        stubOut.write((  m_indent + m_indent + "}" + 
          m_newLine).getBytes());
        
        // A blank line follows the unpacking block.
        stubOut.write(m_newLineBytes);
      }
      else {
        // A null or VOID return type gets only a comment. The generated void method then ends
        // after the response checks.
        stubOut.write((  m_indent + m_indent + "//" + 
          "Nothing to return.  Remote call complete" + 
          m_newLine).getBytes());
      }

      // End the call
      stubOut.write((      m_indent + "}" + 
        m_newLine).getBytes());

      // Two blank lines separate one stub method from the next.
      stubOut.write(m_newLineBytes);
      stubOut.write(m_newLineBytes);
    }
    // One extra blank line after the last stub method, before the closing brace written by
    // closeClass.
    stubOut.write(m_newLineBytes);
  }

  /**
   * Add the skeleton methods to the skelout
   *
   * @param target the target MutableClass we are extending/modeling
   * @param skelOut the skel output stream
   * @param col the values collection
   */
  private void addSkelMethods(MutableClass target, OutputStream skelOut, 
                              TemplateValuesCollection col)
      throws Exception {

    // First the method that maps the stub name to the stub class
    skelOut.write((      m_indent + "public" + " " + 
      (stringClass().getName()) + " " + "getStubClassName" + 
      "(" + ")" + " " + "{" + 
              m_newLine).getBytes());

    // getStubClassName returns the s_stubName constant written by addDataMembers.
    skelOut.write((  m_indent + m_indent + "return" + " " + 
      STUB_NAME_ON_SKEL_DM + ";" + 
      m_newLine).getBytes());
      
    skelOut.write((  m_indent + "}" + 
      m_newLine).getBytes());

    // Now the method the returns the impliment of the target (in the skel space)
    skelOut.write((      m_indent + "private" + " " + 
      target.getName() + " " + GET_TO_MN + "(" + ")"  + " " + "{" + 
      m_newLine).getBytes());

    // getImpl() is cast to the interface type, so each invocation method can call interface
    // methods on the real implementation.
    skelOut.write((  m_indent + m_indent + "return" + " " + "(" + 
      target.getName() + ")" + " " + "getImpl" + "(" + 
      ")" + ";" + 
      m_newLine).getBytes());
    
    // Closes _getTargetObject. skelInvoke follows.
    skelOut.write((  m_indent + "}" + 
      m_newLine).getBytes());

    // Now for the skelInvoke method to dispatch from hash to method
    skelOut.write((      m_indent + "protected" + " " + 
      (sigRResponseClass().getName()) + " " + "skelInvoke" + 
      "(" + (sigRRequestClass().getName()) + " " + R_REQ_DM + ")" + 
              " " + m_newLine).getBytes());

    // skelInvoke declares only SigRException. Each invocation method it calls declares the same,
    // so any other checked exception must be turned into a response inside them.
    skelOut.write((      m_indent + m_indent + "throws" + " " + 
      (sigRExceptionClass().getName()) + " " + "{" + 
              m_newLine).getBytes());

    // One if-statement per declared method compares the request hash with its s_hashOf constant
    // and delegates to the matching invocation method. If two methods share a hash, the earlier
    // one in declared order wins. A hash that matches no method falls through to super.skelInvoke
    // after the loop.
    MutableMethod[] methods = target.getDeclaredMethods();
    for (int i = 0;i < methods.length;  i++) {
      skelOut.write((  m_indent + m_indent + "if" + "(" + R_REQ_DM + 
        "." + "getMethodHash" + "(" + ")" + " " + "=" + 
        "=" + " " + MMPREFIX_ON_SKEL_DM + ROEPCUtils.encodeMethodSig(methods[i]) + 
        ")" + "{" + m_newLine).getBytes());

      // The invocation method is named by the encoded signature alone, the same text used as the
      // constant suffix.
      skelOut.write((  m_indent + m_indent + m_indent + "return" + 
        " " + ROEPCUtils.encodeMethodSig(methods[i]) + "(" + R_REQ_DM + 
        ")" + ";" + m_newLine).getBytes());

      // Closes this method's if-block. The fallback to super.skelInvoke is written once, after the
      // loop.
      skelOut.write((  m_indent + m_indent + "}" + 
        m_newLine).getBytes());

    }

    // Add the default behavior to call the super call
    skelOut.write((  m_indent + m_indent + "return" + " " + "super" + 
      "." + "skelInvoke" + "(" + R_REQ_DM + ")" + ";" + 
      m_newLine).getBytes());

    // End the call
    skelOut.write((      m_indent + "}" + 
      m_newLine).getBytes());

    // Now for the skel call methods
    for (int i = 0;i < methods.length;  i++) {
      // The generated comment uses ppSignature only to label the method. The method's real name is
      // the encoded signature.
      skelOut.write((      m_indent + "//" + "Invocation method for " + 
        methods[i].ppSignature() + m_newLine).getBytes());
      // The generated method is `private SigRResponse <encoded>(SigRRequest rRequest) throws
      // SigRException`, with both class names fully qualified.
      skelOut.write((      m_indent + "private" + " " + 
        (sigRResponseClass().getName()) + " " + ROEPCUtils.encodeMethodSig(methods[i]) + 
        "(" + (sigRRequestClass().getName()) + 
        " " + R_REQ_DM + ")" + 
              m_newLine + m_indent + m_indent + "throws" + " " + 
        (sigRExceptionClass().getName()) + " " + "{" + 
              m_newLine).getBytes());

      // Look for arguments that will throw serialization exceptions
      boolean inTryCatch   = false;
      // hadArguments chooses between the unpack-and-call path and the direct call. hadAReturn
      // controls the return assignment and its serialization.
      boolean hadArguments = false;
      boolean hadAReturn   = false;
      // Parameter types, exception list and return type are each read once here. The flags and
      // code below are all derived from them.
      MutableClass[] argMCs = methods[i].getParameterTypes();
      MutableClass[] exceptionMCs = methods[i].getOrderedExceptionTypes();
      MutableClass retMC = methods[i].getReturnType();

      // If the method has an argument, then a serialization exception could
      // occur during arg reading.  In this case, we catch/handle those
      // problems and then call the remote method.  If the remote method could
      // throw a checked exception we need to catch it and handle it accordingly
      if ((argMCs != null) && (argMCs.length > 0)) {
        // Argument is either a serialization object or could throw a serialization exception.
        // So therefore, we need to process that exception and handle it accordingly.  If the
        // exceptions might be thrown by the invocation of the method, we will trap those
        // within the same try/catch block
        inTryCatch = true;
        // Any argument means reads that can throw serialization exceptions. So the whole body,
        // including the call, goes inside one try, and declared exceptions are caught in that same
        // try.
        hadArguments = true;
      } else if (exceptionMCs != null) {
        // With no arguments, a try is needed only if at least one declared exception is not a
        // SigRException. SigRException types can pass through, because the invocation method
        // declares throws SigRException.
        for (int j = 0;j < exceptionMCs.length;  j++) {
          // The loop only sets the flag to true and never resets it, so a single non-SigRException
          // exception is enough to open the try.
          if (!exceptionMCs[j].isA(m_commonMCs.SIG_R_EXCEPTION)) {
              inTryCatch = true;
          }
        }
      }
      
      // Build the statement for if the method return a value
      String returnAssignment = "";
      // returnAssignment stays empty for a null or VOID return type. In that case the call's
      // result is simply dropped.
      if ((retMC != null) && !retMC.equals(MutableClass.VOID)) {
        hadAReturn = true;
        // For an array return type the text is the component name plus one "[]". For example, a
        // String[] return gives "java.lang.String[] ret = ", assuming getName yields the qualified
        // name.
        if (retMC.isArray()) {
          // Arrays are typed as Name of the component type and "[]"
          returnAssignment += retMC.getComponentType().getName() + "[]" +
              " " + RETURN_DM + " " + "=" + " ";
        }
        else {
          // For a non-array return type the declared type is the class name itself, followed by
          // the ret assignment.
          returnAssignment += retMC.getName() + " " + RETURN_DM + 
              " " + "=" + " ";          
        }
      }

      // Start the try catch if we need to
      if (inTryCatch) {
        // This try is closed later by the catches written near the end of the method.
        skelOut.write((  m_indent + m_indent + "try" + " " + 
         "{" + m_newLine).getBytes());
      }

      // Unpack the args, if there are any
      if (hadArguments) {
        
        // The dummy call is written inside the try, before any argument read, and its comment
        // explains it to readers of the generated file. The catches for XMLSerializationException
        // and SigSerializationException below close this same try.
        skelOut.write((  m_indent + m_indent + m_indent + "//" +
          "Call bogus method to make code generation easier (makes javac happy)" + 
                       m_newLine).getBytes());
        skelOut.write((  m_indent + m_indent + m_indent + 
          "this.couldThrowSerEx();" + m_newLine).getBytes());

        skelOut.write((  m_indent + m_indent + m_indent + "//" + 
          "Unpack arguments" + 
                       m_newLine).getBytes());
        // Declares the generated local xmlElement from the request's arguments. The reads below
        // take each argj from it.
        skelOut.write((  m_indent + m_indent + m_indent +
                       (xmlElementClass().getName()) + " " + XML_ELEMENT_DM + " " + "=" + 
          R_REQ_DM + "." + "getArguments" + "(" + ")" + ";" + 
                       m_newLine).getBytes());
        
        String assignmentStart;
        // Parameter j is read into a typed local argj under the quoted name "argj", the same name
        // the stub used to write it. For example, a boolean first parameter gives `boolean arg0 =
        // XMLSerialization.readBoolean(xmlElement, "arg0", false);`. The false flag selects the
        // skeleton's back-conversion for remote objects.
        for (int j = 0;j < argMCs.length;  j++) {

          // Reset each iteration, then built from the parameter type the same way returnAssignment
          // is built.
          assignmentStart = null;
          // As with the return type, an array parameter is declared as its component name plus a
          // single "[]".
          if (argMCs[j].isArray()) {
            assignmentStart = argMCs[j].getComponentType().getName() + "[]" +
                " " + ARG_PREFIX + j + " " + "=" + " ";
          }
          else {
            assignmentStart = argMCs[j].getName() + " " + ARG_PREFIX + j + " " + "=" + " ";
          }
          // The assignment prefix written before the read call turns it into a declaration of the
          // local.
          unpackFromXML(skelOut, assignmentStart, m_indent + m_indent + m_indent,
                        XML_ELEMENT_DM, "\"" + ARG_PREFIX + j + "\"", argMCs[j], false);

        }


        // Invoke the method with the args
        skelOut.write((  m_indent + m_indent + m_indent + "//" + 
          "Invoke method with arguments" + 
                       m_newLine).getBytes());

        
        // The argument path always sits inside the try, so it uses three indents without checking
        // inTryCatch.
        String indentLevel = m_indent + m_indent + m_indent;
        if (hadAReturn) {
          skelOut.write((  indentLevel + "//" + 
            "Assigning return to local variable " + RETURN_DM + 
                         m_newLine).getBytes());
        }
        // This writes, for example, "java.lang.String ret = _getTargetObject().find(" with no
        // newline. The argument list and closing parenthesis are appended next.
        skelOut.write((  indentLevel + returnAssignment + GET_TO_MN +
          "(" + ")" + "." + methods[i].getName() + 
          "(" ).getBytes());



        // Writes arg0, arg1, … separated by ", " in parameter order, which matches the interface
        // method's parameters.
        for (int j = 0;j < argMCs.length;  j++) {
          if (j != 0) {
            skelOut.write((  ", " ).getBytes());
          }
          skelOut.write(( ARG_PREFIX + j ).getBytes());
        }
        // Closes the call and ends the statement line.
        skelOut.write((  ");" + 
                         m_newLine).getBytes());

        // Two blank lines follow the call.
        skelOut.write(m_newLineBytes);
        skelOut.write(m_newLineBytes);
      }
      // Invoke the method without the args
      else {
        // Without arguments, the extra indent is added only when the try was opened, so the code
        // lines up either way.
        skelOut.write((  m_indent + m_indent + (inTryCatch ? m_indent : "") + 
          "//" + 
          "Invoke method without arguments" + 
                       m_newLine).getBytes());
        // This is the complete call on one line, for example "_getTargetObject().reset();" for a
        // void method.
        skelOut.write((  m_indent + m_indent + (inTryCatch ? m_indent : "") + 
          returnAssignment + GET_TO_MN + "(" + ")" + "." + 
          methods[i].getName() + "(" + 
          ")" + ";" + 
                       m_newLine).getBytes());
      }

      // Create the return and send it back
      skelOut.write(m_newLineBytes);
      // The successful-response code is indented one level deeper when it sits inside the try.
      skelOut.write(m_newLineBytes);
      skelOut.write((    m_indent + m_indent + (inTryCatch ? m_indent : "") + 
        "//" + 
        "Create the (successfull) response" + 
                     m_newLine).getBytes());
      // The response is created only after the call returns normally. Exceptions skip it and go to
      // the catches.
      skelOut.write((m_indent + m_indent + (inTryCatch ? m_indent : "") + 
                     (sigRResponseClass().getName()) + " " + 
        R_RESP_DM + " " + "=" + " " + "new" + " " + 
        (sigRResponseClass().getName()) + "(" + 
        ")" + ";" + 
                     m_newLine).getBytes());


      // Do a the return if we have one
      if (hadAReturn) {
        // The comment helper always uses indent level 2. The serialization code uses the
        // try-adjusted indent passed below.
        comment(skelOut, "BEGIN Write the return into the XML", 2);

        // The seven-argument overload passes METHOD_RETURN_DM unquoted, the identifier the stub
        // reads back. The value is local ret, written into the element returned by
        // rResponse.getReturn().
        serializeMemberIntoXML(skelOut,
                               m_indent + m_indent + (inTryCatch ? m_indent : ""),
                               R_RESP_DM + ".getReturn()",
                               RETURN_DM, RETURN_DM_NAME,
                               retMC, false);

        // A blank line, then the closing marker comment for the return block.
        skelOut.write(m_newLineBytes);
        comment(skelOut, "ENDOF Write the return into the XML", 2);
      }

      // Return the response
      skelOut.write((m_indent + m_indent + (inTryCatch ? m_indent : "") + 
                     "return" + " " + R_RESP_DM + ";" + 
                     m_newLine).getBytes());

      // End the try catch and create the catch for arg exceptions, if they existed
      if (inTryCatch) {
        // Closes the try before the catch clauses.
        skelOut.write((  m_indent + m_indent + "}" + 
                         m_newLine).getBytes());

        // The serialization catches exist only when arguments were read. Each returns new
        // SigRResponse(ex, true), so a failure reaches the stub as a response rather than an
        // exception.
        if (hadArguments) {
          skelOut.write((  m_indent + m_indent + "catch" + "(" +
           (xmlSerializationExceptionClass().getName()) + 
          " " + EXCEPTION_DM + ")" + " " + "{" + 
                         m_newLine).getBytes());
          skelOut.write((  m_indent + m_indent + m_indent + "return" + 
            " " + "new" + " " + 
            (sigRResponseClass().getName()) + "(" + EXCEPTION_DM + 
            " " + "," + "true" + ")" + ";" + 
                         m_newLine).getBytes());
          skelOut.write((  m_indent + m_indent + "}" + 
                         m_newLine).getBytes());
          
          // Same handling as the XMLSerializationException catch, for SigSerializationException.
          skelOut.write((  m_indent + m_indent + "catch" + "(" +
           (sigSerializationExceptionClass().getName()) + 
          " " + EXCEPTION_DM + ")" + " " + "{" + 
                         m_newLine).getBytes());
          skelOut.write((  m_indent + m_indent + m_indent + "return" + 
            " " + "new" + " " + 
            (sigRResponseClass().getName()) + "(" + EXCEPTION_DM + 
            " " + "," + "true" + ")" + ";" + 
                         m_newLine).getBytes());
          skelOut.write((  m_indent + m_indent + "}" + 
                         m_newLine).getBytes());
        }

        // Every declared exception outside the five skipped families gets its own catch that
        // returns new SigRResponse(ex, true). The catch order follows the declared order.
        for (int j = 0;exceptionMCs != null && j < exceptionMCs.length;  j++) {
          // Serialization exceptions already have their catches above when there are arguments, so
          // they are skipped here.
          if (exceptionMCs[j].isA(m_commonMCs.XML_SERIALIZATION_EXCEPTION)) {
            continue;
          }
          if (exceptionMCs[j].isA(m_commonMCs.SIG_SER_EXCEPTION)) {
            continue;
          }
          // SigRException and the SigR runtime exception and error families are not caught here.
          // They leave the invocation method as thrown.
          if (exceptionMCs[j].isA(m_commonMCs.SIG_R_EXCEPTION)) {
            continue;
          }
          if (exceptionMCs[j].isA(m_commonMCs.SIG_R_RUNTIME_EXCEPTION)) {
            continue;
          }
          if (exceptionMCs[j].isA(m_commonMCs.SIG_R_ERROR)) {
            continue;
          }
          
          // The catch names the declared exception type by its getName value.
          skelOut.write((m_indent + m_indent + "catch" + "(" + 
                         exceptionMCs[j].getName() + " " + EXCEPTION_DM + ")" + " " + "{" + 
                         m_newLine).getBytes());
          skelOut.write((m_indent + m_indent + m_indent + "return" + 
                         " " + "new" + " " + 
                         (sigRResponseClass().getName()) + "(" + EXCEPTION_DM + 
                         " " + "," + "true" + ")" + ";" + 
                         m_newLine).getBytes());
          skelOut.write((  m_indent + m_indent + "}" + 
                         m_newLine).getBytes());
        }
      }

      // End the method
      skelOut.write((      m_indent + "}" + 
        m_newLine).getBytes());

      // Two blank lines separate one invocation method from the next.
      skelOut.write(m_newLineBytes);
      skelOut.write(m_newLineBytes);
    }

    
    // One extra blank line after the last invocation method.
    skelOut.write(m_newLineBytes);
  }
  

  /**
   * Close the classes by closing the curly
   *
   * @param target the target MutableClass we are extending/modeling
   * @param stubOut the stub output stream
   * @param skelOut the skel output stream
   * @param col the values collection
   */
  private void closeClass(MutableClass target, OutputStream stubOut, OutputStream skelOut,
                          TemplateValuesCollection col)
      throws Exception {
    // The closing brace is written with no trailing newline, so each generated file ends right
    // after it.
    stubOut.write(("}").getBytes());
    skelOut.write(("}").getBytes());
  }
  //////////////////////////////////////////////////////////////////////
  // Common convience methods for IO
  //////////////////////////////////////////////////////////////////////
  /**
   * Write the new line to the out stream
   *
   * @param out the output stream
   */
  private void newLine(OutputStream out) throws Exception {
    // This is the same as newLine(out, 1).
    newLine(out, 1);
  }
  
  /**
   * Write a 'numLines' newLine characters to the output stream
   *
   * @param out the output stream
   * @param numLines the number of lines to write
   */
  private void newLine(OutputStream out, int numLines) throws Exception {
    // A count of zero or less writes nothing.
    for (int i = 0;i < numLines;  i++) {
      out.write(m_newLineBytes);
    }
  }
  
  /**
   * Write 'line' followed by a newline to 'out'
   *
   * @param out the output stream
   * @param line the String to output
   * @param indentLevel the level of indent to use
   */
  private void writeLine(OutputStream out, String line, int indentLevel) throws Exception {
    // indentLevel must be between 0 and 7, the valid indexes into m_indents. The line gets the
    // platform newline.
    out.write((m_indents[indentLevel] + line).getBytes());
    newLine(out);
  }
  
  /**
   * Write a commented version of 'comment' to out
   *
   * @param out the output stream
   * @param comment the String to be the comment
   * @param indentLevel the level of indent to use
   */
  private void comment(OutputStream out, String comment, int indentLevel) throws Exception {
    // For example, comment(out, "x", 2) writes four spaces, "//x" and a newline.
    writeLine(out, "//" + comment, indentLevel);
  }
  
  
  //////////////////////////////////////////////////////////////////////
  // Common code helpers
  //////////////////////////////////////////////////////////////////////
  /**
   * Unpack data from XML
   *
   * @param out the output stream to write to
   * @param codeBeforeUnpack the code written in front of the read call
   * @param currentIndent the current indent level
   * @param xmlElementMemberName the xml element member name
   * @param dataMemberName the name of the data member
   * @param argument the argument itself
   * @param callerIsStub whether the generated code is for the stub
   */
  private void unpackFromXML(OutputStream out, String codeBeforeUnpack,
                             String currentIndent, String xmlElementMemberName,
                             String dataMemberName, MutableClass argument, boolean callerIsStub)
    throws Exception {
    // The prefix, which may be an assignment, a "return " or a declaration, goes on the same line
    // as the read call. The call's result therefore flows straight into it.
    out.write(( currentIndent + codeBeforeUnpack ).getBytes());
    // For arrays, the component type picks the branch, and the Array variant of the read method is
    // used.
    boolean isArray = argument.isArray();
    if (isArray) {
      argument = argument.getComponentType();
    }
    
    // Primitive value 0 is boolean
    String def = isArray ? "null" : ((argument.isPrimitive()) ? 
      ((argument.getPrimitiveVal() == 0) ? "false" : "0") :
      "null");
      
    // The default passed as the last argument is "null" for arrays and objects, "false" for a
    // boolean primitive, and "0" for the other primitives. Primitive values 0 to 7 select the
    // eight read methods in the order commented below.
    if (argument.isPrimitive()){
      switch (argument.getPrimitiveVal()) {
        case 0: // boolean
          // Each argument goes on its own line, one indent deeper than the call: the element, the
          // name, then the default.
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readBooleanArray" : "readBoolean") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        case 1: // char
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readCharArray" : "readChar") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        case 2: // byte
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readByteArray" : "readByte") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        case 3: // short
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readShortArray" : "readShort") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        case 4: // int
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readIntArray" : "readInt") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        case 5: // long
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readLongArray" : "readLong") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        case 6: // float
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readFloatArray" : "readFloat") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        case 7: // double
          out.write((xmlSerializationClass().getName() + "." + (isArray ? "readDoubleArray" : "readDouble") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + def + ")" + ";").getBytes());
          break;
        // Any primitive value outside 0 to 7 trips the assertion. Nothing is written for it.
        default:
          Assert.is(false, "Unknown primitive: " + argument.getPrimitiveVal());
      }
      // Only the primitive branch writes its trailing newline here. The other branches end their
      // last write with a newline themselves.
      out.write(m_newLine.getBytes());
    }
    else if (argument.isA(m_commonMCs.STRING)) {
      // A String, or an array of Strings, is read with readString or readStringArray.
      out.write((xmlSerializationClass().getName() + "." + (isArray ? "readStringArray" : "readString") + "(" + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + def + ")" + ";" + m_newLine).getBytes());
    }
    else if (argument.isA(m_commonMCs.XML_ELEMENT)) {
      // XMLElement has a single read method, so isArray affects only the default, which is "null"
      // either way.
      out.write((xmlSerializationClass().getName() + "." + "readXML" + "(" + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + def + ")" + ";" + m_newLine).getBytes());
    }
    else if (argument.isA(m_commonMCs.PROPERTIES)) {
      // Properties is handled the same way, with one readProperties call.
      out.write((xmlSerializationClass().getName() + "." + "readProperties" + "(" + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + def + ")" + ";" + m_newLine).getBytes());
    }
    else if (argument.isA(m_commonMCs.XML_SERIALIZABLE_WRITER)) {
      // The result of readObject is cast to the declared type. The class's static getReader() is
      // passed as the third argument, which these writer-serializable classes must provide.
      out.write(("(" + argument.getName() + (isArray ? "[]" : "") + ")" + " " +
                 xmlSerializationClass().getName() + "." + (isArray ? "readObjectArray" : "readObject") + "(" + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + argument.getName() + "." + "getReader()" + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + def + ")" + ";" + m_newLine).getBytes());
    }
    else if (argument.isA(m_commonMCs.XML_SERIALIZABLE2)) {
      // These are read through the second object methods, with no reader argument.
      out.write(("(" +  argument.getName() + (isArray ? "[]" : "") + ")" + " " + 
                 xmlSerializationClass().getName() + "." + (isArray ? "readObjectArray2" : "readObject2") + "(" + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + def + ")" + ";" + m_newLine).getBytes());
    }
    else if (argument.isA(m_commonMCs.SIG_SER_OBJECT)) {
      // This type uses SigSerialization instead of XMLSerialization, with the same argument
      // layout.
      out.write(("(" + argument.getName() + (isArray ? "[]" : "") + ")" + " " + 
                 sigSerializationClass().getName() + "." + (isArray ? "readObjectArray" : "readObject") + "(" + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
      out.write(( currentIndent + m_indent + def + ")" + ";" + m_newLine).getBytes());
    }
    else if (argument.isA(m_commonMCs.SIG_REMOTE)) {
      // A remote object arrives as a RemoteRef. The stub rehydrates it into a local stub, while
      // the skeleton converts it back into its implementation.
      if (callerIsStub) {
        // The RemoteRef read is nested inside the conversion call, so its argument lines get one
        // more indent.
        out.write(("(" + argument.getName() + (isArray ? "[]" : "") + ")" + " " + "this" + "." + (isArray ? ("_rehydrateStubArray") : "_rehydrateStub") + "(" + m_newLine).getBytes());
        out.write((  currentIndent + m_indent + "(" + (remoteRefClass().getName()) + 
          (isArray ? "[]" : "") + ")" + " " + 
          (xmlSerializationClass().getName()) + "." + (isArray ? "readObjectArray" : "readObject") + "(" + 
          m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + dataMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + (remoteRefClass().getName()) + "." + "getReader()" + "," + m_newLine).getBytes());
        // Only the stub's array case passes the component class literal as an extra argument after
        // the inner read.
        out.write(( currentIndent + m_indent + m_indent + def + ")" + (isArray ? (", " + argument.getName() + "." + "class") : "") + ")" + ";" + m_newLine).getBytes());
      }
      else {
        // On the skeleton side the RemoteRef is converted back with backConvertStubToImpl, or its
        // array form for arrays.
        out.write(("(" + argument.getName() + (isArray ? "[]" : "") + ")" + " " + "this" + "." + (isArray ? ("backConvertStubArrayToImpl") : "backConvertStubToImpl") + "(" + m_newLine).getBytes());
        out.write((  currentIndent + m_indent + "(" + (remoteRefClass().getName()) + 
          (isArray ? "[]" : "") + ")" + " " + 
          (xmlSerializationClass().getName()) + "." + (isArray ? "readObjectArray" : "readObject") + "(" + 
          m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + dataMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + (remoteRefClass().getName()) + "." + "getReader()" + "," + m_newLine).getBytes());
        // The skeleton form closes the inner read and the conversion with no extra argument. If
        // the type matches no branch at all, only the prefix from the start of the method is
        // written.
        out.write(( currentIndent + m_indent + m_indent + def + ")" + ")" + ";" + m_newLine).getBytes());

      }
    }
  }
  

  /**
   * Serialize data into XML
   *
   * @param out the output stream
   * @param currentIndent the current indent level
   * @param xmlElementMemberName the xml member name
   * @param dataMemberLocalVariable the local variable representing the data memeber to serialize from
   * @param argument the argument itself
   */
  private void serializeMemberIntoXML(OutputStream out, String currentIndent,
                              String xmlElementMemberName, String dataMemberLocalVariable,
                              MutableClass argument, boolean senderIsStub)
    throws Exception {
    // The name becomes the quoted variable name. For example, local arg0 is stored under "arg0",
    // the same literal the skeleton reads with.
    serializeMemberIntoXML(out, currentIndent, xmlElementMemberName, dataMemberLocalVariable,
                           "\"" + dataMemberLocalVariable + "\"", argument, senderIsStub);
  }
                                                             
  /**
   * The seven-argument form lets a caller pass a bare identifier as the name. The skeleton's
   * return value uses this to store under METHOD_RETURN_DM.
   */
  private void serializeMemberIntoXML(OutputStream out, String currentIndent,
                                      String xmlElementMemberName, String dataMemberLocalVariable,
                                      String dataMemberName,
                                      MutableClass argument, boolean senderIsStub)
    throws Exception {
    // As in unpackFromXML, arrays are handled by their component type and the Array variants.
    boolean isArray = argument.isArray();
    if (isArray) {
      argument = argument.getComponentType();
    }
    
    // Primitive values 0 to 7 map to the eight write methods in the order commented below. The
    // local variable is always the last argument.
    if (argument.isPrimitive()){
      switch (argument.getPrimitiveVal()) {
        case 0: // boolean
          // Unlike the read side, each write line starts with currentIndent itself, since no
          // prefix is written before the call.
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeBooleanArray" :  "writeBoolean") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        case 1: // char
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeCharArray" :  "writeChar") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        case 2: // byte
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeByteArray" : "writeByte") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        case 3: // short
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeShortArray" : "writeShort") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        case 4: // int
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeIntArray" : "writeInt") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        case 5: // long
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeLongArray" : "writeLong") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        case 6: // float
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeFloatArray" : "writeFloat") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        case 7: // double
          out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeDoubleArray" : "writeDouble") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
          break;
        default:
          // An unknown primitive value trips the assertion and writes nothing.
          Assert.is(false, "Unknown primitive: " + argument.getPrimitiveVal());
      }
    }
    else if (argument.isA(m_commonMCs.STRING)) {
      // A String, or an array of Strings, is written with writeString or writeStringArray.
      out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeStringArray" : "writeString") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
    }
    else if (argument.isA(m_commonMCs.XML_ELEMENT)) {
      // XMLElement has a single write method, whatever isArray is.
      out.write(( currentIndent + xmlSerializationClass().getName() + "." + "writeXML" + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
    }
    else if (argument.isA(m_commonMCs.PROPERTIES)) {
      // Properties likewise has a single writeProperties call.
      out.write(( currentIndent + xmlSerializationClass().getName() + "." + "writeProperties" + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
    }
    else if (argument.isA(m_commonMCs.XML_SERIALIZABLE_WRITER)) {
      // Writing needs no getReader argument, unlike the matching read.
      out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeObjectArray" : "writeObject") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
    }
    else if (argument.isA(m_commonMCs.XML_SERIALIZABLE2)) {
      out.write(( currentIndent + xmlSerializationClass().getName() + "." + (isArray ? "writeObjectArray2" : "writeObject2") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
    }
    else if (argument.isA(m_commonMCs.SIG_SER_OBJECT)) {
      // SigSerialization writes these objects, matching the reads in unpackFromXML.
      out.write(( currentIndent + sigSerializationClass().getName() + "." + (isArray ? "writeObjectArray" : "writeObject") + "(" + m_newLine + currentIndent + m_indent + xmlElementMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberName + "," + m_newLine + currentIndent + m_indent + dataMemberLocalVariable + ")" + ";").getBytes());
    }
    else if (argument.isA(m_commonMCs.SIG_REMOTE)) {
      // The stub sends its own stub flattened for passback, cast to SigRStub. The skeleton sends a
      // RemoteRef built by getRemoteRef from the object cast to SigRemote.
      if (senderIsStub) {
        out.write((  currentIndent + (xmlSerializationClass().getName()) + 
          "." + (isArray ? "writeObjectArray" : "writeObject") + 
          "(" + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + (isArray ? "_flattenStubArrayForPassback" : 
              "_flattenStubForPassback") + "(" + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + "(" + (sigRStubClass().getName()) + 
               (isArray ? "[]" : "")  + ")" + " " + dataMemberLocalVariable + ")" + m_newLine).getBytes());
      // Closes the outer writeObject call after the flatten call's parenthesis on the previous
      // line.
      out.write(( currentIndent + m_indent + ")" + ";").getBytes());
      }
      else {
        // The skeleton side writes the result of getRemoteRef, or getRemoteRefArray for arrays.
        out.write((  currentIndent + (xmlSerializationClass().getName()) + 
          "." + (isArray ? "writeObjectArray" : "writeObject") + 
          "(" + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + xmlElementMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + dataMemberName + "," + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + (isArray ? "getRemoteRefArray" : 
              "getRemoteRef") + "(" + m_newLine).getBytes());
        out.write(( currentIndent + m_indent + m_indent + "(" + (sigRemoteClass().getName()) + 
               (isArray ? "[]" : "")  + ")" + " " + dataMemberLocalVariable + ")" + ")" + ";").getBytes());
      }
    }
    // One trailing newline for every branch. If no branch matched, this newline is all that gets
    // written.
    out.write(m_newLine.getBytes());
  }

  /**
   * Get the properly form declaration of this method for generation
   * @param mm the method
   */
  final static String ppMethodForStubGen(MutableMethod mm) {
    // For example, a public method with an int and a String parameter yields "public <ret>
    // foo(<int> arg0, <String> arg1) throws …". Each type appears as getNameForDeclaration gives
    // it.
    String args = "";
    MutableClass[] params = mm.getParameterTypes();
    // A null or empty parameter list leaves args empty, giving "()".
    if (params != null) {
      if (params.length > 0) {
        for (int i = 0;i < params.length;  i++) {
          if (i != 0) {
            args += ", ";
          }
          args += params[i].getNameForDeclaration() + " " + ARG_PREFIX + i;
        }
      }
    }

    // Add on the exceptions
    String exceptions = "";
    // The throws clause is added only when at least one exception is declared. Names are separated
    // by ", " in list order.
    MutableClass[] exMCs = mm.getOrderedExceptionTypes();
    if (exMCs != null) {
      if (exMCs.length > 0) {
        exceptions += " throws ";
        for (int i = 0;i < exMCs.length;  i++) {
          if (i != 0) {
            exceptions += ", ";
          }
          exceptions += exMCs[i].getNameForDeclaration();
        }
      }
    }

    // Build the whole thing
    StringBuffer ret = new StringBuffer();
    // Only public or protected is carried over. Any other access level, and modifiers such as
    // synchronized, produce no modifier text.
    if (Modifier.isPublic(mm.getModifiers())) {
      ret.append("public");
      ret.append(" ");
    }
    else if (Modifier.isProtected(mm.getModifiers())) {
      ret.append("protected");
      ret.append(" ");
    }

    // The return type is used without a null check, so a null return type throws
    // NullPointerException here.
    ret.append(mm.getReturnType().getNameForDeclaration());
    ret.append(" ");
    ret.append(mm.getName());
    ret.append("(");
    ret.append(args);
    ret.append(")");
    ret.append(exceptions);
    // The result has no trailing brace. addStubMethods appends " {" and the newline.
    return ret.toString();
  }

  //////////////////////////////////////////////////////////////////////
  // Loaded classes
  //////////////////////////////////////////////////////////////////////
  private static Class stringClass() {
    // Each accessor loads its class on the first call and caches it in a static field. The names
    // are then written fully qualified into the generated code. Loading also makes generation fail
    // with NoClassDefFoundError when the class is absent.
    return stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
  }
  /**
   * The field has no initializer and stays null until the accessor first runs.
   */
  private static Class stringClass;

  private static Class sigRRequestClass() {
    // Used for the request local in the stub and for the parameter of every skeleton invocation
    // method.
    return sigRRequestClass != null ? sigRRequestClass : (sigRRequestClass = loadClass("landavio.roep.SigRRequest"));
  }
  private static Class sigRRequestClass;

  private static Class xmlElementClass() {
    return xmlElementClass != null ? xmlElementClass : (xmlElementClass = loadClass("landavio.xml.XMLElement"));
  }
  private static Class xmlElementClass;

  private static Class sigRResponseClass() {
    // Used for rResponse in both classes and for the SigRResponse(ex, true) failure responses.
    return sigRResponseClass != null ? sigRResponseClass : (sigRResponseClass = loadClass("landavio.roep.SigRResponse"));
  }
  private static Class sigRResponseClass;

  private static Class socketExceptionClass() {
    // SocketException is caught ahead of Exception in the stub's remote-call catches.
    return socketExceptionClass != null ? socketExceptionClass : (socketExceptionClass = loadClass("java.net.SocketException"));
  }
  private static Class socketExceptionClass;

  private static Class clientNetworkExceptionClass() {
    return clientNetworkExceptionClass != null ? clientNetworkExceptionClass : (clientNetworkExceptionClass = loadClass("landavio.roep.ClientNetworkException"));
  }
  private static Class clientNetworkExceptionClass;

  private static Class exceptionClass() {
    return exceptionClass != null ? exceptionClass : (exceptionClass = loadClass("java.lang.Exception"));
  }
  private static Class exceptionClass;

  private static Class runtimeExceptionClass() {
    return runtimeExceptionClass != null ? runtimeExceptionClass : (runtimeExceptionClass = loadClass("java.lang.RuntimeException"));
  }
  private static Class runtimeExceptionClass;

  private static Class stubRuntimeExceptionWrapperClass() {
    // Wraps non-runtime failures in every catch fallback written into the stub.
    return stubRuntimeExceptionWrapperClass != null ? stubRuntimeExceptionWrapperClass : (stubRuntimeExceptionWrapperClass = loadClass("landavio.roep.StubRuntimeExceptionWrapper"));
  }
  private static Class stubRuntimeExceptionWrapperClass;

  private static Class sigRExceptionClass() {
    // Used as the declared type in skeleton throws clauses and for ex in the stub's
    // normal-exception branch.
    return sigRExceptionClass != null ? sigRExceptionClass : (sigRExceptionClass = loadClass("landavio.roep.SigRException"));
  }
  private static Class sigRExceptionClass;
  
  private static Class xmlSerializationExceptionClass() {
    return xmlSerializationExceptionClass != null ?
      xmlSerializationExceptionClass : 
      (xmlSerializationExceptionClass = loadClass("landavio.xml.XMLSerializationException"));
  }
  private static Class xmlSerializationExceptionClass;
  
  private static Class sigSerializationExceptionClass() {
    return sigSerializationExceptionClass != null ?
      sigSerializationExceptionClass : 
      (sigSerializationExceptionClass = loadClass("landavio.sigobj.SigSerializationException"));
  }
  private static Class sigSerializationExceptionClass;
  
  private static Class xmlSerializationClass() {
    // Supplies all XMLSerialization read and write calls except the SigSerialization ones.
    return xmlSerializationClass != null ?
      xmlSerializationClass : 
      (xmlSerializationClass = loadClass("landavio.xml.XMLSerialization"));
  }
  private static Class xmlSerializationClass;
  
  private static Class sigSerializationClass() {
    return sigSerializationClass != null ?
      sigSerializationClass : 
      (sigSerializationClass = loadClass("landavio.sigobj.SigSerialization"));
  }
  private static Class sigSerializationClass;
  
  private static Class remoteRefClass() {
    // RemoteRef is the form in which remote objects travel. It is cast, and its static getReader
    // is used.
    return remoteRefClass != null ?
      remoteRefClass : 
      (remoteRefClass = loadClass("landavio.roep.RemoteRef"));
  }
  private static Class remoteRefClass;
  
  private static Class sigRStubClass() {
    // Used only for the stub-side cast before _flattenStubForPassback.
    return sigRStubClass != null ?
      sigRStubClass : 
      (sigRStubClass = loadClass("landavio.roep.SigRStub"));
  }
  private static Class sigRStubClass;
  
  private static Class sigRemoteClass() {
    // Used only for the skeleton-side cast before getRemoteRef.
    return sigRemoteClass != null ?
      sigRemoteClass : 
      (sigRemoteClass = loadClass("landavio.roep.SigRemote"));
  }
  private static Class sigRemoteClass;
  
  /**
   * STUB_CONSTRUCTORS calls this from Generator's static initialization. Loading Generator
   * therefore fails with NoClassDefFoundError when landavio.servicesimpl.UIClient is not on the
   * class path. The field below has no initializer, so its value survives the static
   * initialization order.
   */
  private static Class uiClientClass() {
    return uiClientClass != null ?
      uiClientClass : 
      (uiClientClass = loadClass("landavio.servicesimpl.UIClient"));
  }
  private static Class uiClientClass;


  /**
   * Load a class.  In the event it cannot be found, throw a NoClassDefFoundError
   *
   * @param className the name of the class to load
   */
  static Class loadClass(String className) {
    // Class.forName initializes the class with the caller's loader. Concurrent first calls may
    // both load it, and both store the same Class.
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException becomes an Error carrying the same message, so the
      // accessors need no throws clause.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  
}
