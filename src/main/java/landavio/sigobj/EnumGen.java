/*
 * Turns an XML enum definition into an in-memory model of a Java class source, a SourceClass that
 * can then be written out. EnumDef.readEnumFromSource first parses the definition into a public
 * final class extending SigEnumBase and one EnumMemberDef per Member child, numbered 0, 1, 2 in
 * document order. createEnum then adds, in order, a version constant, int and String constants per
 * member, MIN_VAL and MAX_VAL, one shared instance per member, two constructors, and methods for
 * String conversion, versioning, restoring and describing the enum. All state is local, so each
 * call builds a fresh SourceClass.
 */
package landavio.sigobj;

import java.lang.reflect.Modifier;
import java.util.Date;

import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;
import landavio.jlang.src.DeclaredAsPassed;
import landavio.jlang.src.DeclaredWithType;
import landavio.jlang.src.SimpleSourceMember;
import landavio.jlang.src.SourceBlock;
import landavio.jlang.src.SourceClass;
import landavio.jlang.src.SourceComment;
import landavio.jlang.src.SourceConstructor;
import landavio.jlang.src.SourceLine;
import landavio.jlang.src.SourceMethod;
import landavio.xml.XMLElement;

/**
 * Generates enum classes from static methods only; the String constants below are the fixed names
 * shared by the emitted declarations and the emitted method bodies that refer to them.
 */
public class EnumGen implements CodeGenConstants,
                                JavaSymbols{
    /**
     * Appended to each constant member name to name its String constant; toStringVal and
     * fromStringVal rebuild the same names with it, so all uses must stay in step.
     */
    private static final String STR_SUFFIX="_AS_STRING";
    private static final String VAL_SUFFIX="_VAL";
    /**
     * Used both as the private constructor's parameter name and inside its super call, so the two
     * cannot drift apart.
     */
    private static final String INT_ARGUMENT="val";
    /**
     * Names the private version field; the generated getVersion body returns this same identifier.
     */
    private static final String VERSION_CONSTANT="VERSION";
    /**
     * Create an enum
     * @param definition the XML describing the enum
     * @param sourceFileName the file this enum came from
     * @return the SourceClass for the enum
     * @throws CodeGenException if an error occurs in the code generation process
     */
    public static SourceClass createEnum(XMLElement definition,
                                         String sourceFileName) throws CodeGenException {
        //First, build the enum object
        EnumDef def=EnumDef.readEnumFromSource(definition);
        // The MutableClass already carries public final modifiers and the SigEnumBase superclass
        // set by readEnumFromSource.
        SourceClass enumClass=new SourceClass(def.getMC());
        SourceComment comment=new SourceComment();
        
        // A missing description is allowed; the class comment then holds only the generation note.
        if(def.getDescription()!=null) {
            comment.add(def.getDescription(),true);
        }
        comment.newLine();
        comment.add("<br>");
        comment.newLine();
        comment.add("<br>");
        comment.add("<i>This class has been machine generated on");
        // The timestamp comes from the current clock, so generating the same XML twice yields
        // different class comments.
        comment.add(new Date().toString()+" from "+sourceFileName);

        comment.add(" by code generator "+EnumGen.class.getName()+"</i>");
        enumClass.setClassComment(comment);
        //First build the version constant
        SimpleSourceMember verMember=new SimpleSourceMember();
        // Private, so generated code exposes the version only through the getVersion method added
        // further down.
        verMember.setModifier(Modifier.PRIVATE|
                              Modifier.FINAL|
                              Modifier.STATIC);
        verMember.setVariableName(VERSION_CONSTANT);
        verMember.setType(MutableClass.INT);
        // The version from the XML becomes the field's literal text, e.g. version 3 gives a
        // default of "3".
        verMember.setDefault(Integer.toString(def.getVersion()));
        enumClass.addSourceMember(verMember);
        //Next, let's do the constants vals
        EnumMemberDef[] enums=def.getEnumMembers();
        //First, write the int constants
        for(int i=0;i<enums.length;i++) {
            SimpleSourceMember valMember=new SimpleSourceMember();
            valMember.setModifier(Modifier.PUBLIC|
                                  Modifier.FINAL|
                                  Modifier.STATIC);
            // The name is the constant member name plus "_VAL", set by
            // EnumMemberDef.readMemberFromSource, and the value is the member's reading index, so
            // for RED, GREEN, BLUE the constants are RED_VAL=0, GREEN_VAL=1, BLUE_VAL=2.
            valMember.setVariableName(enums[i].getConstantValMember());
            valMember.setType(MutableClass.INT);
            valMember.setDefault(Integer.toString(enums[i].getVal()));
            // The link targets the instance constant of the same name that is generated further
            // down.
            comment=new SourceComment("Constant int value for {@link #"+enums[i].getConstantMember()+" "+enums[i].getConstantMember()+"}");
            valMember.setComment(comment);
            enumClass.addSourceMember(valMember);
        }
        //Now, write the string constants
        for(int i=0;i<enums.length;i++) {
            SimpleSourceMember valStrMember=new SimpleSourceMember();
            valStrMember.setModifier(Modifier.PUBLIC|
                                     Modifier.FINAL|
                                     Modifier.STATIC);
            // For a member with constant RED and natural name "Red" this yields RED_AS_STRING with
            // the quoted default "Red"; fromStringVal compares input against these constants.
            valStrMember.setVariableName(enums[i].getConstantMember()+STR_SUFFIX);
            valStrMember.setType(new MutableClass("java.lang.String"));
            valStrMember.setDefault("\""+enums[i].getNaturalName()+"\"");
            comment=new SourceComment("String value for {@link #"+enums[i].getConstantMember()+" "+enums[i].getConstantMember()+"}");
            valStrMember.setComment(comment);
            enumClass.addSourceMember(valStrMember);
        }
        //Put defined range Match
        SimpleSourceMember minMember=new SimpleSourceMember();
        minMember.setModifier(Modifier.PUBLIC|
                              Modifier.FINAL|
                              Modifier.STATIC);
        minMember.setVariableName("MIN_VAL");
        minMember.setType(MutableClass.INT);
        // Fixed at zero because readEnumFromSource numbers members from 0.
        minMember.setDefault("0");
        comment=new SourceComment("Smallest int value for constants defined by this class");
        minMember.setComment(comment);
        enumClass.addSourceMember(minMember);
        SimpleSourceMember maxMember=new SimpleSourceMember();
        maxMember.setModifier(Modifier.PUBLIC|
                              Modifier.FINAL|
                              Modifier.STATIC);
        maxMember.setVariableName("MAX_VAL");
        maxMember.setType(MutableClass.INT);
        // With three members this gives 2, matching the last index; with no members it gives -1,
        // below MIN_VAL.
        maxMember.setDefault(Integer.toString(enums.length-1));
        comment=new SourceComment("Largest int value for constants defined by this class");
        maxMember.setComment(comment);
        enumClass.addSourceMember(maxMember);

        //Finally we can do the enum objects
        for(int i=0;i<enums.length;i++) {
            SimpleSourceMember enumMember=new SimpleSourceMember();
            enumMember.setModifier(Modifier.PUBLIC|
                                   Modifier.FINAL|
                                   Modifier.STATIC);
            enumMember.setVariableName(enums[i].getConstantMember());
            enumMember.setType(def.getMC());
            // Each instance is created through the private two-argument constructor with its int
            // constant, e.g. "new Color(RED_VAL, true)", so every value of the enum is one of
            // these shared static objects.
            enumMember.setDefault("new "+
                                  def.getMC().getAtomicName()+
                                  "("+
                                  enums[i].getConstantValMember()+
                                  ","+
                                  " "+
                                  "true"+
                                  ")");
            //Dump in a comment for the enum value
            if(enums[i].getDescription()!=null&&enums[i].getDescription().length>0) {
                comment=new SourceComment(enums[i].getDescription());
                enumMember.setComment(comment);
            }
            enumClass.addSourceMember(enumMember);
        }
        //Write the blank constructor
        SourceConstructor blankConst=new SourceConstructor();
        // No body is set, so this public no-argument constructor does nothing beyond its implicit
        // super call.
        blankConst.setMethodName(def.getMC().getAtomicName());
        blankConst.setModifier(Modifier.PUBLIC);
        comment=new SourceComment("<b>This constructor is for serialization only  Do not construct an object with this constructor</b>");
        comment.newLine();
        blankConst.setComment(comment);
        enumClass.addSourceConstructor(blankConst);
        //Write the full constructor
        SourceConstructor fullConst=new SourceConstructor();
        fullConst.setMethodName(def.getMC().getAtomicName());
        // Private, so only the static instance constants above can create valued objects; the body
        // passes just the int to the SigEnumBase constructor and the boolean is not read.
        fullConst.setModifier(Modifier.PRIVATE);
        fullConst.addArgument(new DeclaredAsPassed(MutableClass.INT,
                                                   INT_ARGUMENT,
                                                   new SourceComment("The constant val")));
        fullConst.addArgument(new DeclaredAsPassed(MutableClass.BOOLEAN,
                                                   "forSig",
                                                   new SourceComment("To create a different method signature")));
        comment=new SourceComment("<b>This constructor can not be called outside this class</b>");
        comment.newLine();
        fullConst.setComment(comment);
        SourceBlock fullConstBody=new SourceBlock();
        fullConstBody.add(new SourceLine().add("super("+INT_ARGUMENT+");"));
        fullConst.setBody(fullConstBody);
        enumClass.addSourceConstructor(fullConst);

        //Write the toStringVal  method
        SourceMethod toStringValMethod=new SourceMethod("toStringVal");
        toStringValMethod.setModifier(Modifier.PUBLIC);
        toStringValMethod.setReturnType(new MutableClass("java.lang.String"));
        //Write body
        SourceBlock toStringBody=new SourceBlock();
        // Emits a switch on getVal() whose case labels are the _VAL constants; being static final
        // ints with literal values they are valid case labels. A value matching no case falls
        // through to the RuntimeException emitted after the switch.
        toStringBody.add("switch(getVal()) {");
        SourceBlock switchStmt=new SourceBlock();
        for(int i=0;i<enums.length;i++) {
            switchStmt.add("case "+enums[i].getConstantValMember()+":");
            switchStmt.pushIndent();
            switchStmt.add("return "+enums[i].getConstantMember()+STR_SUFFIX+";");
            switchStmt.popIndent();
        }
        toStringBody.pushIndent();
        toStringBody.add(switchStmt);
        toStringBody.popIndent();
        toStringBody.add("}");
        toStringBody.add("//If we are here, the value did not correspond.  I think this is impossible...");
        toStringBody.add("throw new "+RuntimeException.class.getName()+"(\"Unknown enum value: \" + getVal());");
        toStringValMethod.setBody(toStringBody);
        enumClass.addSourceMethod(toStringValMethod);
        //Write  the fromStringVal method
        SourceMethod fromStringValMethod=new SourceMethod("fromStringVal");
        // Static, so callers map a String to an instance without holding one; the generated body
        // returns null for a null argument or when nothing matches.
        fromStringValMethod.setModifier(Modifier.PUBLIC|
                                        Modifier.FINAL|
                                        Modifier.STATIC);
        fromStringValMethod.setReturnType(new DeclaredWithType(def.getMC(),
                                                               "The enum value, or null if the String did not match"));
        fromStringValMethod.setComment(new SourceComment("Go from the natural String representation to the enum constant."));
        fromStringValMethod.addArgument(new DeclaredAsPassed(new MutableClass("java.lang.String"),
                                                             "strVal",
                                                             new SourceComment("The enum value as a String")));
        fromStringValMethod.addArgument(new DeclaredAsPassed(MutableClass.BOOLEAN,
                                                             "caseSensitive",
                                                             new SourceComment("Should the test be case-sensitive")));
        //Write the body
        SourceBlock fromStringValMethodBody=new SourceBlock();
        fromStringValMethodBody.add("if(strVal==null) {");
        fromStringValMethodBody.pushIndent();
        fromStringValMethodBody.add("//Nothing to return");
        fromStringValMethodBody.add("return null;");
        fromStringValMethodBody.popIndent();
        fromStringValMethodBody.add("}");
        for(int i=0;i<enums.length;i++) {
            // One test per member in declaration order, so the first natural name that matches
            // wins; with caseSensitive false, "red" matches "Red" and returns RED.
            fromStringValMethodBody.add("if(caseSensitive?(strVal.equals("+enums[i].getConstantMember()+STR_SUFFIX+")):("+"strVal.equalsIgnoreCase("+enums[i].getConstantMember()+STR_SUFFIX+")"+")"+") {");
            fromStringValMethodBody.pushIndent();
            fromStringValMethodBody.add("return "+enums[i].getConstantMember()+";");
            fromStringValMethodBody.popIndent();
            fromStringValMethodBody.add("}");
        }
        fromStringValMethodBody.add("//No match, return null");
        fromStringValMethodBody.add("return null;");
        fromStringValMethod.setBody(fromStringValMethodBody);
        enumClass.addSourceMethod(fromStringValMethod);
        //Write the default factory get
        enumClass.addSourceMethod(CodeGenHelper.createDefaultFactoryGetMethod());
        //Write the getVersion method
        SourceMethod getVerMethod=CodeGenHelper.createGetVersionMethodShell();
        // Only the body is filled in here; the helper supplies the rest of the method, and the
        // body returns the VERSION field declared at the top of the class.
        getVerMethod.setBody(new SourceBlock().
                             add("return "+
                                 VERSION_CONSTANT+
                                 ";"));
        enumClass.addSourceMethod(getVerMethod);
        //Write the restore method
        SourceMethod factoryMethod=CodeGenHelper.createRestoreMethodShell("container",
                                                                          "loader");
        SourceBlock factoryMethodBody=new SourceBlock();
        // The restore body reads the stored int and maps it back through a switch to the matching
        // shared constant, so a restored value is one of the static instances rather than a new
        // object. An int matching no case throws SigSerializationException.
        factoryMethodBody.add("int intVal = readEnumIntVal(container);");
        factoryMethodBody.add("switch(intVal) {");
        switchStmt=new SourceBlock();
        for(int i=0;i<enums.length;i++) {
            switchStmt.add("case "+enums[i].getConstantValMember()+":");
            switchStmt.pushIndent();
            switchStmt.add("return "+enums[i].getConstantMember()+";");
            switchStmt.popIndent();
        }
        factoryMethodBody.pushIndent();
        factoryMethodBody.add(switchStmt);
        factoryMethodBody.popIndent();
        factoryMethodBody.add("}");
        factoryMethodBody.add("//If we are here, the value did not correspond");
        factoryMethodBody.add("throw new "+
                              SigSerializationException.class.getName()+
                              "(\"Unknown enum value: \" + intVal);");
        factoryMethod.setBody(factoryMethodBody);
        enumClass.addSourceMethod(factoryMethod);
        //Write the enum method
        SourceMethod toEnumMethod=new SourceMethod();
        toEnumMethod.setModifier(Modifier.PUBLIC);
        toEnumMethod.setMethodName("toEnumDef");
        toEnumMethod.setReturnType(new DeclaredWithType(new MutableClass(EnumDef.class.getName()),
                                                        new SourceComment("The syntax of the enum")));
        toEnumMethod.setComment(new SourceComment("Get the syntax describing this enum type"));
        SourceBlock toEnumBody=new SourceBlock();
        toEnumMethod.setBody(toEnumBody);
        //The enum member def array
        toEnumBody.add(EnumMemberDef.class.getName()+"[] enums = new "+EnumMemberDef.class.getName()+"["+enums.length+"];");
        for(int i=0;i<enums.length;i++) {
            // Emits source for a variable named desc0, desc1 and so on from the member's
            // description, which the constructor call below passes as its description argument.
            toEnumBody.add(CodeGenHelper.createCommentSourceBlock("desc"+i,
                                                                  enums[i].getDescription()));
            // The emitted call uses EnumMemberDef's six-argument constructor: index, constant
            // name, int constant name, natural name, description, and the live instance constant,
            // so the returned definition links each member to its object.
            toEnumBody.add("enums["+i+"] = new "+EnumMemberDef.class.getName()+"(");
            toEnumBody.pushIndent();
            toEnumBody.add(""+i+",");
            toEnumBody.add("\""+enums[i].getConstantMember()+"\",");
            toEnumBody.add("\""+enums[i].getConstantValMember()+"\",");
            toEnumBody.add("\""+enums[i].getNaturalName()+"\",");
            toEnumBody.add("desc"+i+",");
            toEnumBody.add(enums[i].getConstantMember()+");");
            toEnumBody.popIndent();
            toEnumBody.add("");
        }
        toEnumBody.add("");
        toEnumBody.add("//Create the MC");
        toEnumBody.add("");
        // The generated code rebuilds the class model from the fully qualified name recorded now,
        // with SigEnumBase as superclass, instead of reading the XML again.
        toEnumBody.add(MutableClass.class.getName()+
                       " mc = "+
                       "new "+
                       MutableClass.class.getName()+
                       "(\""+
                       def.getMC().getFullyQualifiedName()+
                       "\");");
        toEnumBody.add("mc.setSuperclass(new "+
                       MutableClass.class.getName()+
                       "(\""+
                       SigEnumBase.class.getName()+
                       "\"));");
        toEnumBody.add("");
        toEnumBody.add("//Create the class comment");
        toEnumBody.add("");
        // Emits a retDesc variable from the class description, passed as the last argument of the
        // EnumDef constructor below.
        toEnumBody.add(CodeGenHelper.createCommentSourceBlock("retDesc",
                                                              def.getDescription()));
        toEnumBody.add("//Return the enum def");
        toEnumBody.add("return new "+EnumDef.class.getName()+"(mc,");
        toEnumBody.pushIndent();
        // The version is written as a literal at generation time, so toEnumDef reports the same
        // number as the VERSION field.
        toEnumBody.add(""+
                       def.getVersion()+
                       ",");
        toEnumBody.add("enums,");
        toEnumBody.add("retDesc);");
        enumClass.addSourceMethod(toEnumMethod);
        return enumClass;
    }
}
