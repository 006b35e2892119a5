/*
 * Generates the Java source of a serializable value class from an XML definition. The definition
 * is parsed into a SigSerObjDef, a SourceClass shell is built from it, and a fixed series of
 * static helpers then adds constants, fields, constructors, accessors, copy, version, identity,
 * introspection, writeTo and restoreInPlace members. Generated code refers to other generated
 * members only by name, so the name constants below must stay in step between the helper that
 * declares a member and the helpers that emit calls to it. Definition errors surface as
 * CodeGenException, for example a version above 1 without a complete chain of upgrade conversions.
 */
package landavio.sigobj;

import java.util.Arrays;
import java.util.Date;

import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;
import landavio.jlang.src.CatchBlock;
import landavio.jlang.src.DeclaredAsPassed;
import landavio.jlang.src.DeclaredWithType;
import landavio.jlang.src.ModifierToken;
import landavio.jlang.src.MutableToken;
import landavio.jlang.src.SimpleSourceMember;
import landavio.jlang.src.SourceBlock;
import landavio.jlang.src.SourceClass;
import landavio.jlang.src.SourceComment;
import landavio.jlang.src.SourceConstructor;
import landavio.jlang.src.SourceLine;
import landavio.jlang.src.SourceMethod;
import landavio.jlang.src.SourceTokenCollection;
import landavio.jlang.src.TryBlock;
import landavio.xml.XMLElement;

/**
 * Holds only static members and keeps no state between calls, so each call to createSigSerObject
 * builds an independent SourceClass.
 */
public class SigSerObjectGen implements CodeGenConstants, JavaSymbols {

  /**
   * Name of the generated version constant, used as text in getVersion, restoreInPlace and
   * addToDef. addSerializationMethod passes the same text as the literal "SIG_VERSION", so a
   * rename must change both places.
   */
  private static final String VERSION_DM = "SIG_VERSION";
  /**
   * Field names of the generated identity cache. addIdentityMembers declares them, and the ensure,
   * hashCode and toString bodies read and write them by these names.
   */
  private static final String HASHCODE_CACHE_DM = "_m_hc";
  private static final String STRING_CACHE_DM = "_m_asString";
  private static final String CACHE_FLAG_DM = "_m_isIdentityCacheValid";
  /**
   * Generated setters of identity properties call this method, and it only clears the cache flag.
   */
  private static final String FLUSH_CACHE_METHOD_NAME =
    "_flushIdentityCache";
  /**
   * Generated hashCode and toString call this method first, so the cached values are rebuilt
   * lazily after any identity setter ran.
   */
  private static final String ENSURE_CACHE_METHOD_NAME =
    "_ensureIdentityCache";

  /**
   * Runs the whole pipeline: parse, shell, then members and methods in this order, which is also
   * the order they are handed to the SourceClass. The result is only returned; writing it out is
   * left to the caller.
   */
  public static SourceClass createSigSerObject(XMLElement definition, String sourceFileName)
    throws CodeGenException {
    
    // Parsing errors from the XML definition propagate from here before any source is built.
    SigSerObjDef basicDef = SigSerObjDef.readSigSerObjFromSource(definition);

    SourceClass sc = createSourceClassShell(basicDef,sourceFileName);

    addSerializationConstants(basicDef, sc);

    addPropertyMembers(basicDef, sc);

    addIdentityMembers(basicDef, sc);

    addConstructors(basicDef, sc);

    //add setters/getters
    addPropertyMethods(basicDef, sc);

    addCopyMethod(basicDef, sc);

    addVersionMethod(basicDef,sc);

    addIdentityMethods(basicDef, sc);

    addIntrospectionMethods(basicDef, sc);

    addSerializationMethod(basicDef, sc);

    addDeserializationMethod(basicDef, sc, sourceFileName);

    return sc;
  }

  //creates the createNewInstance and restoreInPlace methods
  private static void addDeserializationMethod(SigSerObjDef basicDef, SourceClass srcShell,
                                               String sourceFileName)
    throws CodeGenException {
    // createNewInstance lets the base type create a fresh object of the concrete generated class
    // during deserialization.
    SourceMethod newInstanceMethod = new SourceMethod("createNewInstance");
    newInstanceMethod.setModifier(1);
    newInstanceMethod
      .setReturnType(new DeclaredWithType(new MutableClass(SigSerObjectBase.class.getName(),
                                                           false),
                                          new SourceComment("A new instance of " +basicDef.getMC().getAtomicName()+"")));
    newInstanceMethod
      .setComment(new SourceComment("Creates a new instance ")
                  .add(" of this class.  If you are subclassing this class by-hand, you must overide")
                  .add(" this method to return the correct instance"));
    SourceBlock newInstanceBody = new SourceBlock();
    // The emitted expression calls a no-argument constructor, so the generated class compiles only
    // if one exists, either declared or implicit.
    newInstanceBody.add("return new " + basicDef.getMC().getAtomicName() + "();");
    newInstanceMethod.setBody(newInstanceBody);
    srcShell.addSourceMethod(newInstanceMethod);

    // restoreInPlace fills an existing instance from a container element and uses the loader for
    // child objects.
    SourceMethod ripMethod = new SourceMethod("restoreInPlace");
    ripMethod.setModifier(1);
    ripMethod.setReturnType(MutableClass.VOID);
    ripMethod.addArgument(new DeclaredAsPassed(new MutableClass(XMLElement.class.getName()),
                                               new MutableToken("container"),
                                               new SourceComment("Container holding XML for this instance")));
    ripMethod.addArgument(new DeclaredAsPassed(new MutableClass(ClassLoader.class.getName()),
                                               new MutableToken("loader"),
                                               new SourceComment("Class loader for creating child objects")));
    ripMethod.addException(new DeclaredWithType(new MutableClass(SigSerializationException.class.getName()),
                                                "For problems encountered during deserialization"));
    ripMethod.setComment(new SourceComment("Assign this Objects contents from a serialized form"));
    SourceBlock ripBody = new SourceBlock();
    ripMethod.setBody(ripBody);
    ripBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    // The superclass restores its own part first, matching the super-first order used by the
    // generated writeTo.
    if (hasInterestingSuperClass(basicDef)) {
      ripBody.add("//Let the super class deserialize itself");
      ripBody.add("super.restoreInPlace(" + "container" + ", " +
                  "loader" + ");");
      ripBody.add("");
    }
    ripBody.add("");
    ripBody.add("//Check for future version issues.  Note that");
    ripBody.add("//the class name is embedded instead of \"this.getClass().getName()\"");
    ripBody.add("//because we do not want to pick-up the subclass");
    // The version is looked up under this class's literal fully qualified name, so a subclass
    // instance still reads the entry written for this level.
    ripBody.add("int dataVer = " + SigSerialization.class.getName() +
                ".getVersionInfo(");
    ripBody.pushIndent();
    ripBody.add("container" + ",");
    ripBody.add("\"" + basicDef.getMC().getFullyQualifiedName() + "\");");
    ripBody.popIndent();
    // Data written by a newer version than this class's SIG_VERSION is rejected with the class
    // name, the supported version and the found version.
    ripBody.add("if(dataVer > " + VERSION_DM + ") {");
    ripBody.pushIndent();
    ripBody.add("throw new " +
                FutureVersionDataException.class.getName() + "(");
    ripBody.pushIndent();
    ripBody.add("\"" + basicDef.getMC().getFullyQualifiedName() +
                "\",");
    ripBody.add(VERSION_DM + ",");
    ripBody.add("dataVer);");
    ripBody.popIndent();
    ripBody.popIndent();
    ripBody.add("}");
    // Version 1 needs no upgrade path. Higher versions need one single-step conversion for every
    // step from 1 up to the current version.
    if (basicDef.getVersion() > 1) {//there are conversions
      SigSerConversionDef[] declaredConversions =
        basicDef.getConversions();
      if (declaredConversions == null || declaredConversions.length == 0) {
        throw new CodeGenException("Object is not of version 1, yet there are no conversions defined.  Must provide upgrade path from version 1");
      } else { //we have conversions
        //order them
        SigSerConversionDef[] orderedConversions = new SigSerConversionDef[basicDef.getVersion() - 1];
        for (int i = 0; i < declaredConversions.length; i++) {
          // Only conversions that advance exactly one version and do not go past the current
          // version are kept. Others are ignored, and a later duplicate for the same step
          // overwrites the earlier one.
          if (declaredConversions[i].getStartVer() + 1 ==
              declaredConversions[i].getFinishVer() &&
              declaredConversions[i].getFinishVer() <=
              basicDef.getVersion()) {
            orderedConversions[declaredConversions[i]
              .getFinishVer() - 2] = declaredConversions[i];
          }
        }
        //validate all version have a conversion
        for (int i = 0; i < orderedConversions.length; i++) {
          // Any empty slot means a gap in the chain. For a version 3 object without a 2→3
          // conversion, this reports "No upgrade defined from: 2 to 3".
          if (orderedConversions[i] == null) {
            throw new CodeGenException("No upgrade defined from: " +
                                       (i + 1) + " to " + (i + 2));
          }
        }
        ripBody.add("");
        ripBody.add("//Check for upgrades");
        // The emitted switch has no break statements, so a case falls through into every later
        // case. With version 3 and data of version 1, case 1 runs the 1→2 upgrade and then case 2
        // runs 2→3. Data of the current version matches no case.
        ripBody.add("switch(dataVer) {");
        ripBody.pushIndent();
        for (int i = 0; i < orderedConversions.length; i++) {
          ripBody.add("case " + (i + 1) + ":");
          ripBody.pushIndent();
          // A NOOP step emits only comments, and control still falls through to the next case.
          if (orderedConversions[i].isNOOP()) {
            ripBody.add("//The conversion from " + (i + 1) + " to " +
                        (i + 2));
            ripBody.add("//has been defined as a NOOP (do nothing)");
          } else {
            ripBody.add("//Upgrade from " + (i + 1) + " to " +
                        (i + 2));
            ripBody.add("//======README======");
            ripBody.add("//If you are reading this because of a compiler");
            ripBody.add("//error, than it is likely that the class ");
            ripBody.add("//\"" + orderedConversions[i]
              .getFQClassName() + "\" or the");
            ripBody.add("//method \"" + orderedConversions[i]
              .getMethodName() + "\" cannot");
            ripBody.add("//be invoked.  You should fix the source file " +
                        sourceFileName);
            // A non-NOOP step emits a static call Class.method(container), which runs before any
            // property is read.
            ripBody.add(orderedConversions[i].getFQClassName() +
                        "." + orderedConversions[i].getMethodName() +
                        "(" + "container" + ");");
          }
          ripBody.popIndent();
        }
        ripBody.popIndent();
        ripBody.add("}");
      }
    }
    ripBody.add("");
    ripBody.add("//Deserialize Properties");
    // Each property is restored by passing a deserialized value to its setter, so identity setters
    // also flush the cache.
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      SigSerObjPropertyDef property = basicDef.getProperties()[i];
      ripBody.add(property.getSetterName() + "(");
      ripBody.pushIndent();
      // The helper receives the serialization type, the array flag, the container variable, the
      // XML constant name, a getter call expression and the property class, and it yields a token
      // collection closed here with ");".
      ripBody
        .add(CodeGenHelper
             .createDeserializationExpression(property.getSerType(),
                                              property.isArray(),
                                              "container",
                                              property.getConstantName(),
                                              property.getGetterName()+"()",
                                              property.getMC())
             .appendToken(");"));
      ripBody.add("");
      ripBody.popIndent();
    }
    srcShell.addSourceMethod(ripMethod);
  }

  /**
   * Emits toSigSerObjDef and addToDef, which rebuild at runtime the same description this
   * generator read, so a generated object can report its own definition.
   */
  private static void addIntrospectionMethods(SigSerObjDef basicDef,
                                              SourceClass srcShell)
    throws CodeGenException {
    MutableClass ssodMC =
      new MutableClass(SigSerObjDef.class.getName());

    SourceMethod toSSODMethod =
      new SourceMethod("toSigSerObjDef");
    toSSODMethod.setModifier(1);
    toSSODMethod.setReturnType(new DeclaredWithType(ssodMC,
                                                    new SourceComment("Description of this object")));
    toSSODMethod.setComment(new SourceComment("Obtain the syntax used ")
                            .add(" to define this class"));
    SourceBlock toSSODMethodBody = new SourceBlock();
    toSSODMethodBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    // toSigSerObjDef creates an empty definition and lets addToDef fill it with isThisObject set
    // to true.
    toSSODMethodBody.add(ssodMC.getFullyQualifiedName() + " ret = " +
                         "new " + ssodMC.getFullyQualifiedName() + "();");
    toSSODMethodBody.add("addToDef" + "(ret, true);");
    toSSODMethodBody.add("return ret;");
    toSSODMethod.setBody(toSSODMethodBody);
    srcShell.addSourceMethod(toSSODMethod);

    SourceMethod addToDefMethod =
      new SourceMethod("addToDef");
    // addToDef fills class-level data only for the object itself and always adds properties. It
    // then recurses to the superclass with false, so the superclass contributes properties but not
    // its class, version or description.
    addToDefMethod.setModifier(4);
    addToDefMethod.setReturnType(MutableClass.VOID);
    addToDefMethod.addArgument(new DeclaredAsPassed(ssodMC, "def",
                            new SourceComment("Description of this class of object (or its sub class)")));
    addToDefMethod.addArgument(new DeclaredAsPassed(MutableClass.BOOLEAN,
                                                    "isThisObject",
                                                    new SourceComment("If true, we are populating this object.  False, we are populating as a base class")));
    addToDefMethod.setComment(new SourceComment("Populate the syntax of this object"));
    SourceBlock addToDefBody = new SourceBlock();
    addToDefMethod.setBody(addToDefBody);

    addToDefBody.add(CodeGenHelper.getGenDebugBlockForGeneration());

    SourceBlock ifThisBlock = new SourceBlock();
    ifThisBlock.add("//Set the mutable class");
    // The class is taken from this.getClass() at runtime, so an instance of a subclass reports the
    // subclass name.
    ifThisBlock.add(MutableClass.class.getName() + " mc = new "+MutableClass.class.getName()+"("+"this.getClass().getName());");
    ifThisBlock.add("def.setMC(mc);");

    //do first "isThisobject"
    //constructors
    SigSerObjConstructorDef[] constructors =
      basicDef.getConstructors();
    //at least one constructor
    if (constructors != null && constructors.length > 0) {
      ifThisBlock.add("");
      ifThisBlock.add("//Add constructors");
      for (int i = 0; i < constructors.length; i++) {
        if (constructors[i].isCopyConstructor()) {
          ifThisBlock.add("//Copy Constructor");
          // A copy constructor is recorded only through the boolean constructor of
          // SigSerObjConstructorDef, without property names.
          ifThisBlock.add("def.addConstructor(new "+SigSerObjConstructorDef.class.getName()+"(true));");
          ifThisBlock.add("");
        } else {
          String[] propNames =
            constructors[i].getPropertyNames();
          SourceBlock propNamesBlock = new SourceBlock();
          // The index suffix keeps the generated local names distinct. Constructor 0 uses
          // constPropNames0 and constComment0, and constructor 1 uses constPropNames1 and
          // constComment1.
          String propNamesVar = "constPropNames" + i;
          if (propNames == null || propNames.length == 0) {
            propNamesBlock
              .add("String[] " + propNamesVar +
                   " = new String[0];");
          } else {
            propNamesBlock
              .add("String[] " + propNamesVar +
                   " = new String[] {");
            propNamesBlock.pushIndent();
            for (int k = 0; k < propNames.length; k++) {
              // The last name closes the array literal. Names a and b give the elements "a",
              // followed by "b"};, while null or no names give new String[0].
              String endDelim =
                (k == propNames.length - 1) ? "};" : ",";
              propNamesBlock.add("\"" + propNames[k] +
                                 "\"" + endDelim);
            }
            propNamesBlock.popIndent();
          }
          String constCommentVar = "constComment" + i;
          ifThisBlock.add(propNamesBlock);
          // The helper emits a declaration of the named variable holding the description, and the
          // addConstructor call below uses that variable.
          ifThisBlock
            .add(CodeGenHelper
                 .createCommentSourceBlock(constCommentVar,
                                           constructors[i]
                                             .getDescription()));
          ifThisBlock.add("def.addConstructor(new "+SigSerObjConstructorDef.class.getName()+"(");
          ifThisBlock.pushIndent();
          ifThisBlock.add(propNamesVar + ", " + constCommentVar +
                          "));");
          ifThisBlock.popIndent();
          ifThisBlock.add("");
        }
      }
    }

    ifThisBlock.add("");
    ifThisBlock.add("");
    ifThisBlock.add("//Set Version info");
    // The version set here is this class's constant, not any superclass value.
    ifThisBlock.add("def.setVersion("+VERSION_DM+");");

    ifThisBlock.add("//Set Description");
    ifThisBlock.add(CodeGenHelper
                    .createCommentSourceBlock("classComment",
                                              basicDef.getDescription()));
    ifThisBlock.add("def.setDescription(classComment);");

    // The class-level block is wrapped in if(isThisObject), so the superclass call with false
    // skips it.
    addToDefBody.add("if(isThisObject) {");
    addToDefBody.pushIndent();
    addToDefBody.add(ifThisBlock);
    addToDefBody.popIndent();
    addToDefBody.add("}");

    //do properties
    if (basicDef.getProperties() != null) {
      addToDefBody.add("");
      addToDefBody.add("//Add properties");
      for (int i = 0; i < basicDef.getProperties().length; i++) {
        SigSerObjPropertyDef prop = basicDef.getProperties()[i];
        addToDefBody.add("");
        addToDefBody
          .add("//======================================");
        addToDefBody
          .add("//BEGIN property \"" + prop.getBaseName() +
               "\"");
        addToDefBody.add(CodeGenHelper
                         .createCommentSourceBlock("propComment" +
                                                   i,
                                                   prop
                                                     .getDescription()));
        // The default value is emitted as an escaped string variable, propDefaultN, so quotes in
        // it do not break the generated code.
        addToDefBody.add(CodeGenHelper
                         .createEscapedStringBlock("propDefault" +
                                                   i,
                                                   prop
                                                     .getDefaultValue()));
        // The arguments emitted below are positional. Their order (class, array flag, type, base,
        // lowered, constant and member names, default, identity and case flags, setter, getter,
        // comment) must match the SigSerObjPropertyDef constructor.
        addToDefBody.add(SigSerObjPropertyDef.class.getName() + " prop" + i + " = " +
                         "new "+SigSerObjPropertyDef.class.getName()+"(");
        addToDefBody.pushIndent();

        addToDefBody
          .add(CodeGenHelper.createMCExpression(prop.getMC()) +
               ",");
        addToDefBody.add((prop.isArray() ? "true" : "false") +
                         ",");
        // The serialization type is emitted as its raw int value.
        addToDefBody.add("" + prop.getSerType() + ",");
        addToDefBody.add("\"" + prop.getBaseName() + "\",");
        addToDefBody.add("\"" + prop.getLoweredName() +
                         "\",");
        addToDefBody.add("\"" + prop.getConstantName() +
                         "\",");
        addToDefBody.add("\"" + prop.getMemberName() +
                         "\",");
        addToDefBody.add("propDefault" + i + ",");
        addToDefBody.add((prop.isIdentity()) ? "true," : "false,");
        addToDefBody
          .add((prop.isCaseSensitive()) ? "true,"
               : "false,");
        addToDefBody.add("\"" + prop.getSetterName() +
                         "\",");
        addToDefBody.add("\"" + prop.getGetterName() +
                         "\",");
        addToDefBody.add("propComment" + i + ");");
        addToDefBody.popIndent();
        addToDefBody.add("def.addProperty(prop" + i + ");");
        addToDefBody.add("//ENDOF property \"" + prop.getBaseName() +
                         "\"");
        addToDefBody
          .add("//======================================");
        addToDefBody.add("");
      }
    }
    // Only a superclass other than Object or SigSerObjectBase is asked to add its part.
    if(hasInterestingSuperClass(basicDef)) {
      addToDefBody.add("");
      addToDefBody.add("super."+"addToDef"+"(def, false);");
    }
    srcShell.addSourceMethod(addToDefMethod);
  }

  private static void addSerializationMethod(SigSerObjDef basicDef, SourceClass srcShell)
    throws CodeGenException {
    // The helper supplies the writeTo signature around the container parameter, and only the body
    // is built here.
    SourceMethod writeToMethod = CodeGenHelper.createGetWriteToMethodShell("container");
    SourceBlock body = new SourceBlock();
    body.add(CodeGenHelper.getGenDebugBlockForGeneration());
    writeToMethod.setBody(body);


    // Superclass data is written first, which restoreInPlace mirrors by restoring the superclass
    // first.
    if(hasInterestingSuperClass(basicDef)) {
      body.add("//Let the super class serialize itself");
      body.add("super.writeTo(container);");
      body.add("");
    }
    //embed our class name and version
    body.add(CodeGenHelper
             .getVersionEmbeddingBlock("container",
                                       basicDef.getMC().getFullyQualifiedName() +
                                       ".class.getName()",
                                       "SIG_VERSION"));

    body.add("");
    body.add("//-------------------------");
    body.add("//Serialize all properties");
    body.add("");
    
    // Properties are written in definition order, the same order restoreInPlace uses to read them
    // back.
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      SigSerObjPropertyDef property =
        basicDef.getProperties()[i];
      // The multiline flag is used only on the writing side, and restoreInPlace does not receive
      // it.
      body.add(CodeGenHelper
               .createSerializationStatement(property.getSerType(),
                                             property.isArray(),
                                             "container",
                                             property.getGetterName()+"()",
                                             property.getConstantName(),
                                             property.isMayBeMultiline()));
    }
    srcShell.addSourceMethod(writeToMethod);
  }

  /**
   * getVersion reports only this level's SIG_VERSION, independent of any superclass version.
   */
  private static void addVersionMethod(SigSerObjDef basicDef, SourceClass srcShell) {
    SourceMethod versionMethod = new SourceMethod("getVersion");
    versionMethod.setModifier(1);
    versionMethod.setReturnType(MutableClass.INT);
    versionMethod
      .setComment(new SourceComment("Returns the version of this Object")
                  .add(" (excluding any superclass)"));
    SourceBlock versionBody =
      new SourceBlock().add("return " + VERSION_DM + ";");
    versionBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    versionMethod.setBody(versionBody);
    srcShell.addSourceMethod(versionMethod);
  }

  private static void addIdentityMethods(SigSerObjDef basicDef, SourceClass srcShell) {
    //are there not properties that are considered identity?
    if (!hasIdentityProperty(basicDef)) {
      return;//do not need
    }

    //ensure cache
    addEnsureIdentityMethod(basicDef,srcShell);

    //equals
    addEqualsMethod(basicDef,srcShell);

    //flush cache
    SourceMethod flushMethod =
      new SourceMethod(FLUSH_CACHE_METHOD_NAME);
    // Flushing only clears the flag. The cached hash and string stay in place until the next
    // ensure call overwrites them.
    flushMethod.setModifier(2);
    flushMethod.setReturnType(MutableClass.VOID);
    flushMethod
      .setComment(new SourceComment("Flushes the contents of the cache")
                  .add(" by marking it invalid"));
    SourceBlock flushBody =
      new SourceBlock().add(CACHE_FLAG_DM + " = false;");
    flushMethod.setBody(flushBody);
    flushBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    srcShell.addSourceMethod(flushMethod);

    //to string
    SourceMethod toStringMethod = new SourceMethod("toString");
    toStringMethod.setModifier(1);
    toStringMethod
      .setReturnType(new MutableClass("java.lang.String"));
    toStringMethod
      .setComment(new SourceComment("String equivilant of all Identiy properties"));
    SourceBlock toStringBody = new SourceBlock();
    toStringBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    toStringBody.add("//Make sure our "+STRING_CACHE_DM+" member is valid");
    toStringBody.add(ENSURE_CACHE_METHOD_NAME + "();");
    toStringBody.add("");
    // With a relevant superclass, the result is this level's cached string followed directly by
    // the superclass toString.
    if (hasInterestingSuperClass(basicDef)) {
      toStringBody.add("//Combine our toString with that");
      toStringBody.add("//of the super class");
      toStringBody
        .add("return new StringBuffer(" + STRING_CACHE_DM +
             ").append(" + "super.toString()).toString();");
    } else {
      toStringBody.add("return " + STRING_CACHE_DM + ";");
    }
    toStringMethod.setBody(toStringBody);
    srcShell.addSourceMethod(toStringMethod);

    //hashCode
    SourceMethod hashCodeMethod = new SourceMethod("hashCode");
    hashCodeMethod.setModifier(1);
    hashCodeMethod.setReturnType(MutableClass.INT);
    hashCodeMethod
      .setComment(new SourceComment("Hash of all Identiy properties"));
    SourceBlock hashBody = new SourceBlock();
    hashBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    hashBody.add("//Make sure our "+HASHCODE_CACHE_DM+" member is valid");
    hashBody.add(ENSURE_CACHE_METHOD_NAME + "();");
    hashBody.add("");
    // With a relevant superclass, the superclass hash is added to this level's cached hash.
    if (hasInterestingSuperClass(basicDef)) {
      hashBody.add("//Combine our hashCode with that");
      hashBody.add("//of the super class");
      hashBody.add("return super.hashCode() + " +
                   HASHCODE_CACHE_DM + ";");
    } else {
      hashBody.add("return " + HASHCODE_CACHE_DM + ";");
    }
    hashCodeMethod.setBody(hashBody);
    srcShell.addSourceMethod(hashCodeMethod);
  }

  /**
   * Callers must ensure at least one identity property exists, because the expression loop below
   * must create a line before the terminating ";" is appended.
   */
  private static void addEqualsMethod(SigSerObjDef basicDef, SourceClass srcShell) {
    SourceMethod equalsMethod = new SourceMethod("equals");
    equalsMethod.setModifier(1);
    equalsMethod.setReturnType(MutableClass.BOOLEAN);
    equalsMethod
      .addArgument(new DeclaredAsPassed(new MutableClass("java.lang.Object"),
                                        new MutableToken("obj"),
                                        new SourceComment("The object for comparison")));
    equalsMethod
      .setComment(new SourceComment("Compares obj to this Object"));
    SourceBlock equalsBody = new SourceBlock();
    equalsBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    equalsMethod.setBody(equalsBody);
    //null is never equal
    equalsBody.add("if(obj == null) {");
    equalsBody.add("  return false;");
    equalsBody.add("}");
    if (hasInterestingSuperClass(basicDef)) {
      equalsBody.add("//Check the super class first.  If they do not");
      equalsBody.add("//test equals then we don't bother");
      // Any superclass inequality ends the comparison before this level's properties are checked.
      equalsBody.add("if(!super.equals(obj)) {");
      equalsBody.add("  return false;");
      equalsBody.add("}");
    }
    //identity matters
    TryBlock tryBlock = new TryBlock();
    equalsBody.add(tryBlock);
    CatchBlock catchBlock =
      new CatchBlock(ClassCastException.class.getName(), "ex");
    catchBlock.setBody(new SourceBlock().add("return false;"));
    equalsBody.add(catchBlock);

    //start of try body
    SourceBlock tryBody = new SourceBlock();
    tryBlock.setBody(tryBody);
    tryBody
      .add("//Just try the cast, which is as expensive as an instanceof");
    tryBody.add(basicDef.getMC().getAtomicName() + " other = (" +
                basicDef.getMC().getAtomicName() + ") obj;");
    //must cast our object
    tryBody.add("");
    tryBody.add("//--------------------------------------------------------");
    tryBody.add("//We compare all \"identity\" properties to perform");
    tryBody.add("//the equals.  For arrays, we use Java's Array equals.");
    tryBody.add("//For Object types, we use their equals.  For primative");
    tryBody.add("//types we use ==.  Note that for Objects (and arrays)");
    tryBody.add("//we test for null.  If both \"other\" and this");
    tryBody.add("//have a null property, this tests true.");
    tryBody.add("//--------------------------------------------------------");
    tryBody.add("return ");
    //indent the expression under the return statement
    SourceBlock equalsExpressionBody = new SourceBlock();
    tryBody.pushIndent().add(equalsExpressionBody).popIndent();
    // Each identity property starts a new line, but a line is only added to the block once the
    // next identity property appears. This lets " && " be appended to the previous line and ";" to
    // the last one after the loop.
    SourceLine prevLine = null;
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      if (basicDef.getProperties()[i].isIdentity()) {
        if (prevLine != null) {
          prevLine.append(" && ");
          equalsExpressionBody.add(prevLine);
        }
        prevLine = new SourceLine();
        String getter =
          basicDef.getProperties()[i].getGetterName();
        //if array must check null
        if (basicDef.getProperties()[i].isArray()) {
          //check this is null
          prevLine.append("(" + getter + "() == null?");
          //check if other is null if this is null
          prevLine
            .add("(other." + getter + "() == null?");
          prevLine.append("true:false):");
          //check if other is null. if this is not null
          prevLine
            .add("(other." + getter + "() == null?");
          prevLine.append("false:");
          //use java equals on arrays
          prevLine.append(Arrays.class.getName() + ".equals(");
          prevLine.append(getter + "(), " + "other." + getter +
                          "()))");
          prevLine.append(")");
        }
        //primitive types are compared with ==, others are null checked
        else {
          // Serialization types 0 through 6 are compared with == on the getter results.
          switch (basicDef.getProperties()[i].getSerType()) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6: {
            prevLine
              .append("(" + getter + "() == other." + getter +
                      "())");
            break;
          }
          default: {
            //test me null
            prevLine.append("(" + getter + "() == null?");
            //check if other is null if this is null
            prevLine.add("(other." + getter +
                         "() == null?");
            prevLine.append("true:false):");
            //check if other is null. if this is not null
            prevLine.add("(other." + getter +
                         "() == null?");
            prevLine.append("false:");
            //strings may compare ignoring case, others use equals
            if (basicDef.getProperties()[i].getSerType() ==
                7) {
              prevLine
                .append(getter +
                        "()." +
                        (basicDef.getProperties()[i]
                           .isCaseSensitive() ? "equals"
                         : "equalsIgnoreCase") + "(");
            } else {
              prevLine.append(getter + "().equals(");
            }
            prevLine
              .append("other." + getter + "()))");
            prevLine.append(")");
            break;
          }
          }
        }
      }
    }
    // Reached only with at least one identity property, which addIdentityMethods guarantees
    // through hasIdentityProperty. Otherwise prevLine would still be null here.
    prevLine.append(";");
    equalsExpressionBody.add(prevLine);

    srcShell.addSourceMethod(equalsMethod);
  }

  /**
   * The generated ensure method rebuilds both cached values only when the flag is false, and new
   * instances start that way because a boolean field defaults to false.
   */
  private static void addEnsureIdentityMethod(SigSerObjDef basicDef, SourceClass srcShell) {
    SourceMethod ensureMethod =
      new SourceMethod(ENSURE_CACHE_METHOD_NAME);
    ensureMethod.setModifier(2);
    ensureMethod.setReturnType(MutableClass.VOID);
    ensureMethod
      .setComment(new SourceComment("Ensures the cache is valid")
                  .add(" and rebuilds it if needed"));
    SourceBlock ensureBody = new SourceBlock();
    ensureBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    ensureMethod.setBody(ensureBody);
    // check flag
    ensureBody.add("//First check is cache is still valid");
    // A valid cache returns at once, so repeated hashCode or toString calls cost only the flag
    // check.
    ensureBody.add("if(" + CACHE_FLAG_DM + ") {");
    ensureBody.add("  return;");
    ensureBody.add("}");
    ensureBody.add("");
    ensureBody.add("//Cache is not valid.  Rebuild it");
    // identity hashcode
    ensureBody.add("");
    ensureBody.add("//(1) Build HashCode");
    ensureBody
      .add("//--------------------------------------------------------------");
    ensureBody
      .add("//We build the hashCode by adding the hashcode of all");
    ensureBody
      .add("//identity properties.  This is obtained from any primative");
    ensureBody
      .add("//smaller than (or) and int.  For other primatives we let");
    ensureBody
      .add("//Java figure it out with the primative Object wrappers.");
    ensureBody
      .add("//For Objects (and arrays) we let them give us their hashCodes.");
    ensureBody
      .add("//If they are null then a zero hashCode (no effect) is added");
    ensureBody
      .add("//--------------------------------------------------------------");
    ensureBody.add(HASHCODE_CACHE_DM + " = ");
    //indent the expression under the assignment
    SourceBlock hashBody = new SourceBlock();
    ensureBody.pushIndent().add(hashBody).popIndent();
    // Identity terms are joined with " + " using the same deferred-line pattern as equals. Two
    // identity properties a and b yield a term for a, "+", the term for b, and a closing ";".
    SourceLine prevLine = null;
    for (int i = 0; i < basicDef.getProperties().length; i++) {

      if (basicDef.getProperties()[i].isIdentity()) {
        if (prevLine != null) {
          prevLine.append(" + ");
          hashBody.add(prevLine);
        }
        prevLine = new SourceLine();
        //account for case insensitivity on Strings
        if (!basicDef.getProperties()[i].isArray()
            && basicDef.getProperties()[i].getSerType() == 7
            && !(basicDef.getProperties()[i].isCaseSensitive())) {
          prevLine.append("(" + basicDef.getProperties()[i]
                            .getGetterName()+"() == null?0:" +
                          basicDef.getProperties()[i]
                            .getGetterName() +
                          "().toLowerCase().hashCode())");
        }
        else if (!basicDef.getProperties()[i].isArray()
            && basicDef.getProperties()[i].getSerType() >= 0
            && basicDef.getProperties()[i].getSerType() != 7
            && basicDef.getProperties()[i].getSerType() != 8
            && basicDef.getProperties()[i].getSerType() != 9
            && basicDef.getProperties()[i].getSerType() != 10) {
          switch (basicDef.getProperties()[i].getSerType()) {
          case 0:
            prevLine.append("(int) " +
                            basicDef.getProperties()[i]
                            .getGetterName() +
                            "()");
            break;
          case 1:
            prevLine.append("(int) " +
                            basicDef.getProperties()[i]
                            .getGetterName() +
                            "()");
            break;
          case 2:
            prevLine.append(basicDef.getProperties()[i].getGetterName() + "()");
            break;
          case 3:
            prevLine.append("new Float(" +
                            basicDef.getProperties()[i]
                            .getGetterName() +
                            "()).hashCode()");
            break;
          case 4:
            prevLine.append("new Long(" +
                            basicDef.getProperties()[i]
                            .getGetterName() +
                            "()).hashCode()");
            break;
          case 5:
            prevLine.append("new Double(" +
                            basicDef.getProperties()[i]
                            .getGetterName() +
                            "()).hashCode()");
            break;
          case 6:
            prevLine.append("Boolean.valueOf(" +
                            basicDef.getProperties()[i]
                            .getGetterName() +
                            "()).hashCode()");
            break;
          default:
            break;
          }
        } else {
          // Arrays and types 7 to 10, among others, use the value's own hashCode, with 0 for null.
          prevLine.append("(" + basicDef.getProperties()[i]
                            .getGetterName()+"() == null?0:" +
                          basicDef.getProperties()[i]
                            .getGetterName() +
                          "().hashCode())");
        }
      }
    }
    prevLine.append(";");
    hashBody.add(prevLine);

    ensureBody.add("");
    ensureBody.add("");
    ensureBody.add("//(2) Build String equivilant");
    // The string is "" followed by the identity getter values joined with ":". Values "x" and 5
    // give "x:5", and a null value appears as "null".
    ensureBody.add(STRING_CACHE_DM + " = \"\" + ");
    //indent the expression under the assignment
    SourceBlock toStringBody = new SourceBlock();
    ensureBody.pushIndent().add(toStringBody).popIndent();

    prevLine = null;
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      if (basicDef.getProperties()[i].isIdentity()) {
        if (prevLine != null) {
          prevLine.append(" + \":\" + ");
          toStringBody.add(prevLine);
        }
        prevLine = new SourceLine();
        prevLine.append(basicDef.getProperties()[i].getGetterName() + "()");
      }
    }
    prevLine.append(";");
    toStringBody.add(prevLine);

    // set flag
    ensureBody.add(CACHE_FLAG_DM + " = true;");

    srcShell.addSourceMethod(ensureMethod);
  }

  /**
   * Emits one public getter and setter per property, both working directly on the member field
   * named by getMemberName.
   */
  private static void addPropertyMethods(SigSerObjDef basicDef, SourceClass srcShell) {
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      SourceMethod getter =
        new SourceMethod(basicDef.getProperties()[i]
                         .getGetterName());
      getter.setModifier(1);
      getter.setReturnType(new DeclaredWithType(basicDef.getProperties()[i].getMC(),
                                                ("The " + basicDef.getProperties()[i].getBaseName() +
                                                 " property")));
      SourceComment getterComment =
        new SourceComment("Accessor for the " +
                          basicDef.getProperties()[i]
                            .getBaseName() + " property");
      // The property description, when present, is appended on a new line of the generated
      // Javadoc.
      if (basicDef.getProperties()[i].getDescription() != null) {
        getterComment.newLine().add(basicDef.getProperties()[i]
                                      .getDescription(), true);
      }

      getter.setComment(getterComment);
      SourceBlock getterBody = new SourceBlock();
      getterBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
      getterBody.add("return " + basicDef.getProperties()[i].getMemberName() +
                     ";");
      getter.setBody(getterBody);
      srcShell.addSourceMethod(getter);

      SourceMethod setter = new SourceMethod(basicDef.getProperties()[i].getSetterName());
      setter.setModifier(1);
      setter.setReturnType(MutableClass.VOID);
      setter.addArgument(new DeclaredAsPassed(basicDef.getProperties()[i]
                                                .getMC(),
                                              new MutableToken(basicDef.getProperties()[i]
                                                               .getLoweredName()),
                                              new SourceComment("The new " +
                                                                basicDef.getProperties()[i]
                                                                  .getBaseName() +
                                                                " value")));
      SourceComment setterComment =
        new SourceComment("Mutator for the " +
                          basicDef.getProperties()[i]
                            .getBaseName() + " property");
      if (basicDef.getProperties()[i].getDescription() != null) {
        setterComment.newLine().add(basicDef.getProperties()[i]
                                      .getDescription(), true);
      }

      setter.setComment(setterComment);
      SourceBlock setterBody = new SourceBlock();
      setterBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
      setter.setBody(setterBody);

      //if identity mark the identity cache invalid
      if (basicDef.getProperties()[i].isIdentity()) {
        setterBody.add(FLUSH_CACHE_METHOD_NAME + "();");
      }

      setterBody.add("this." +
                     basicDef.getProperties()[i].getMemberName() +
                     " = " +
                     basicDef.getProperties()[i].getLoweredName() + ";");
      srcShell.addSourceMethod(setter);
    }

  }

  /**
   * copyFrom copies each property through the source's getter into this object's setter.
   * References are copied as they are, and identity setters flush the cache as usual.
   */
  private static void addCopyMethod(SigSerObjDef basicDef, SourceClass srcShell) {
    SourceMethod copyMethod = new SourceMethod();
    copyMethod.setMethodName("copyFrom");
    copyMethod.setModifier(1);
    copyMethod.setComment(new SourceComment("Shallow copy method"));
    copyMethod.setReturnType(MutableClass.VOID);
    copyMethod
      .addArgument(new DeclaredAsPassed(basicDef.getMC(),
                                        new MutableToken("copyFromSource"),
                                        new SourceComment("The target to do a shallow copy from")));
    SourceBlock cBody = new SourceBlock();
    cBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
    // The superclass copies its own part first, when a relevant superclass exists.
    if (hasInterestingSuperClass(basicDef)) {
      cBody.add("super.copyFrom(" + "copyFromSource" + ");");
    }
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      cBody.add(basicDef.getProperties()[i].getSetterName() +
                "(" + "copyFromSource" + "." +
                basicDef.getProperties()[i].getGetterName() +
                "()" + ");");
    }
    copyMethod.setBody(cBody);
    srcShell.addSourceMethod(copyMethod);
  }

  /**
   * Each constructor definition becomes either a copy constructor or a constructor that takes the
   * listed properties in order.
   */
  private static void addConstructors(SigSerObjDef basicDef, SourceClass srcShell) {
    for (int i = 0; i < basicDef.getConstructors().length; i++) {
      SigSerObjConstructorDef constructor =
        basicDef.getConstructors()[i];
      if (constructor.isCopyConstructor()) {
        SourceConstructor cConstructor = new SourceConstructor();
        cConstructor.setMethodName(basicDef.getMC().getAtomicName());
        cConstructor.setModifier(1);
        cConstructor.addArgument(new DeclaredAsPassed(basicDef
                                                        .getMC(),
                                                      new MutableToken("copyFromSource"),
                                                      new SourceComment("The target to do a shallow copy from")));
        cConstructor.setComment(new SourceComment("Copy constructor"));
        SourceBlock ccBody = new SourceBlock();
        ccBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
        // The copy constructor delegates to the generated copyFrom, so both share the same copying
        // rules.
        ccBody.add("this."+"copyFrom"+"(" + "copyFromSource" + ");");
        cConstructor.setBody(ccBody);
        srcShell.addSourceConstructor(cConstructor);
      } else {
        SourceConstructor argedConstructor =
          new SourceConstructor();
        SourceBlock argedBody = new SourceBlock();
        argedBody.add(CodeGenHelper.getGenDebugBlockForGeneration());
        argedConstructor.setBody(argedBody);
        argedConstructor.setMethodName(basicDef.getMC()
                                           .getAtomicName());
        argedConstructor.setModifier(1);
        if (constructor.getDescription() != null) {
          argedConstructor
            .setComment(new SourceComment(constructor.getDescription()));
        }
        // Each listed base name is resolved to its property. The property becomes a parameter
        // named by its lowered name and is assigned through its setter, in the listed order.
        for (int j = 0;
             j < constructor.getPropertyNames().length;
             j++) {
          SigSerObjPropertyDef prop =
            basicDef.getPropertyByBaseName(constructor
                                             .getPropertyNames()[j]);
          argedConstructor
            .addArgument(new DeclaredAsPassed(prop.getMC(),
                                              new MutableToken(prop
                                                                 .getLoweredName()),
                                              new SourceComment("The {@link #" +
                                                                prop.getSetterName() +
                                                                " " +
                                                                prop.getBaseName() +
                                                                " property}")));
          argedBody
            .add(prop.getSetterName() + "(" +
                 prop.getLoweredName() + ");");
        }
        srcShell.addSourceConstructor(argedConstructor);
      }
    }
  }

  private static void addIdentityMembers(SigSerObjDef basicDef, SourceClass srcShell) {
    // Cache fields are created under the same condition as the identity methods, so the generated
    // methods never refer to fields that are missing.
    if (!hasIdentityProperty(basicDef)) {
      return;
    }
    SimpleSourceMember currentCompareMember =
      new SimpleSourceMember(MutableClass.INT,
                             new MutableToken(HASHCODE_CACHE_DM),
                             new ModifierToken(2), null,
                             new SourceComment("Cached hashcode value"));
    srcShell.addSourceMember(currentCompareMember);

    currentCompareMember =
      new SimpleSourceMember(new MutableClass("java.lang.String"),
                             new MutableToken(STRING_CACHE_DM),
                             new ModifierToken(2), null,
                             new SourceComment("Cached String value"));
    srcShell.addSourceMember(currentCompareMember);

    currentCompareMember =
      new SimpleSourceMember(MutableClass.BOOLEAN,
                             new MutableToken(CACHE_FLAG_DM),
                             new ModifierToken(2), null,
                             new SourceComment("Flag to indicate if hashcode and String cache are valid"));
    srcShell.addSourceMember(currentCompareMember);

  }

  /**
   * One member field per property, typed by its class and named by getMemberName.
   */
  private static void addPropertyMembers(SigSerObjDef basicDef, SourceClass srcShell) {
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      SimpleSourceMember member =
        new SimpleSourceMember(basicDef.getProperties()[i].getMC(),
                               new MutableToken(basicDef.getProperties()[i]
                                                  .getMemberName()),
                               new ModifierToken(2), null,
                               null);
      // A default value is used as the field initializer only when it is neither null nor empty,
      // and otherwise the field keeps the Java default.
      if(basicDef.getProperties()[i].getDefaultValue() != null && !"".equals(basicDef.getProperties()[i].getDefaultValue())){
        member.setDefault(basicDef.getProperties()[i].getDefaultValue());
      }
      srcShell.addSourceMember(member);
    }
  }

  private static void addSerializationConstants(SigSerObjDef basicDef, SourceClass srcShell) {
    //private static final
    SimpleSourceMember verMember =
      new SimpleSourceMember(MutableClass.INT,
                             new MutableToken(VERSION_DM),
                             new ModifierToken(26), new SourceTokenCollection(basicDef.getVersion()+""),
                             new SourceComment("Embedded serialization version"));
    srcShell.addSourceMember(verMember);

    //build constants
    for (int i = 0; i < basicDef.getProperties().length; i++) {
      // Each property gets a String constant whose value is the base name in quotes. Generated
      // serialization and deserialization code uses it as the XML key.
      SimpleSourceMember member =
        new SimpleSourceMember(new MutableClass("java.lang.String"),
                               new MutableToken(basicDef.getProperties()[i]
                                                  .getConstantName()),
                               new ModifierToken(26), new SourceTokenCollection("\"" +
                                                                                basicDef.getProperties()[i]
                                                                                  .getBaseName() +
                                                                                "\""),
                               new SourceComment("Value used in XML data for " +
                                                 basicDef.getProperties()[i]
                                                   .getBaseName() +
                                                 " serialization"));
      srcShell.addSourceMember(member);
    }
  }

  /**
   * Builds the class shell with its Javadoc only, and other helpers add all members and methods
   * afterwards.
   */
  private static SourceClass createSourceClassShell(SigSerObjDef basicDef, String sourceFileName) {
    SourceClass ret = new SourceClass(basicDef.getMC());
    //add class comment
    SourceComment sc = new SourceComment();
    // A missing description leaves only the fixed subclassing and generation notes.
    if (basicDef.getDescription() != null) {
      sc.add(basicDef.getDescription(), true);
    }
    sc.newLine();
    sc.add("<br>");
    sc.add("To subclass, at a minimum you must implement");
    sc.add("the blank (no arguments) constructor and");
    sc.add("{@link #" + "createNewInstance" +
           " createNewInstance} to create");
    sc.add("a new instance of your subclass.");
    sc.add("<br>");
    sc.newLine();
    sc.newLine();
    sc.add("<br>");
    sc.add("<i>This class has been machine generated on");
    // The comment embeds the current time, so two runs over the same definition produce different
    // output in this line.
    sc.add(new Date().toString() + " from " + sourceFileName);
    sc.add(" by code generator " + SigSerObjectGen.class.getName() + "</i>");
    ret.setClassComment(sc);
    return ret;
  }

  //returns if class has a sensible superclass != java.lang.Object or SigSerObjectBase
  private static boolean hasInterestingSuperClass(SigSerObjDef def) {
    // True only for a declared superclass other than java.lang.Object and SigSerObjectBase. Only
    // then do the generated methods call their super versions of restoreInPlace, writeTo,
    // addToDef, copyFrom, equals, hashCode and toString.
    return def.getMC().getSuperclass()!=null && !"java.lang.Object".equals(def.getMC().getSuperclass().getFullyQualifiedName()) &&
      !SigSerObjectBase.class.getName().equals(def.getMC().getSuperclass().getFullyQualifiedName());
  }

  //returns if any property is an identity property
  private static boolean hasIdentityProperty(SigSerObjDef def) {
    // A null property array counts as having no identity property, which also disables the
    // identity members and methods.
    if(def.getProperties()==null) {
      return false;
    }
    for (int i = 0; i < def.getProperties().length; i++) {
      // The first identity property found ends the scan with true.
      if (def.getProperties()[i].isIdentity()) {
        return true;
      }
    }
    return false;
  }
}
