/*
 * Models a Java type as a changeable record (primitive, array, class or interface) whose name,
 * package, superclass, interfaces, methods and modifiers can all be set after construction.
 * Primitive singletons and one-level primitive array singletons are built statically, with the
 * *_VAL indexes looking names up in PRIMITIVE_NAMES. An array holds only a component type and
 * takes its names from it, so getAtomicName and getFullyQualifiedName recurse to the innermost
 * component, while getNameForDeclaration adds "[]" per level. isA decides castability by comparing
 * names and then walking declared interfaces and superclasses through isARecurse. ppClass prints a
 * summary, using MutableMethod.ppSignature for each declared method.
 */
package landavio.jlang;

import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

/**
 * MutableClass exists so that we can have mutable classes rather than using
 * Class. Since Class is final, we have to do it this way.
 */
public class MutableClass implements JavaKeywords {
  /**
   * Appended once per array level by getNameForDeclaration, so a two-level int array declares as
   * "int[][]".
   */
  private static final String ARRAY_DECLARATION = "[]";

  /**
   * Marks non-primitive types; it is not a valid index into PRIMITIVE_NAMES.
   */
  public static final int INVALID_VAL = -1;
  /**
   * The values 0 to 8 double as indexes into PRIMITIVE_NAMES, so their order must match that
   * array's order.
   */
  public static final int BOOLEAN_VAL = 0;
  public static final int CHAR_VAL = 1;
  public static final int BYTE_VAL = 2;
  public static final int SHORT_VAL = 3;
  public static final int INT_VAL = 4;
  public static final int LONG_VAL = 5;
  public static final int FLOAT_VAL = 6;
  public static final int DOUBLE_VAL = 7;
  public static final int VOID_VAL = 8;

  public static final String[] PRIMITIVE_NAMES = {"boolean", "char", "byte",
                                           "short", "int", "long", "float",
                                           "double", "void"};

  /**
   * Built through the private constructor, which looks the name up by value; each has a null
   * package, null methods and null interfaces.
   */
  public static final MutableClass BOOLEAN = new MutableClass(BOOLEAN_VAL);
  public static final MutableClass CHAR = new MutableClass(CHAR_VAL);
  public static final MutableClass BYTE = new MutableClass(BYTE_VAL);
  public static final MutableClass SHORT = new MutableClass(SHORT_VAL);
  public static final MutableClass INT = new MutableClass(INT_VAL);
  public static final MutableClass LONG = new MutableClass(LONG_VAL);
  public static final MutableClass FLOAT = new MutableClass(FLOAT_VAL);
  public static final MutableClass DOUBLE = new MutableClass(DOUBLE_VAL);
  public static final MutableClass VOID = new MutableClass(VOID_VAL);

  /**
   * Each wraps its primitive singleton as a one-level array, so INT_ARRAY's getName is "int" while
   * its getNameForDeclaration is "int[]".
   */
  public static final MutableClass BOOLEAN_ARRAY =
    new MutableClass(BOOLEAN);
  public static final MutableClass CHAR_ARRAY =
    new MutableClass(CHAR);
  public static final MutableClass BYTE_ARRAY =
    new MutableClass(BYTE);
  public static final MutableClass SHORT_ARRAY =
    new MutableClass(SHORT);
  public static final MutableClass INT_ARRAY =
    new MutableClass(INT);
  public static final MutableClass LONG_ARRAY =
    new MutableClass(LONG);
  public static final MutableClass FLOAT_ARRAY =
    new MutableClass(FLOAT);
  public static final MutableClass DOUBLE_ARRAY =
    new MutableClass(DOUBLE);


  /**
   * Empty defaults used by the named-class constructor and shared by every instance built that
   * way.
   */
  public static final MutableMethod[] NO_METHODS = new MutableMethod[0];
  public static final MutableClass[] NO_INTERFACES = new MutableClass[0];

  private String m_atomicName;
  private String m_package;
  private MutableMethod[] m_declaredMethods;
  private MutableClass m_parent;
  private MutableClass[] m_declaredInterfaces;
  private boolean m_isInterface;
  private boolean m_isArray;
  private boolean m_isPrimitive;
  private int m_primitiveVal;
  /**
   * Defaults to 1, which is Modifier.PUBLIC; no constructor changes it.
   */
  private int m_modifiers = 1;

  /**
   * Set only for arrays, and it may itself be an array for multi-level types.
   */
  private MutableClass m_componentType = null;

  /**
   * primVal must lie in 0 to 8, or the PRIMITIVE_NAMES lookup throws
   * ArrayIndexOutOfBoundsException.
   */
  private MutableClass(int primVal){
    m_atomicName = PRIMITIVE_NAMES[primVal];
    m_package = null;
    m_declaredMethods = null;
    m_parent = null;
    m_declaredInterfaces = null;
    m_isInterface = false;
    m_isArray = false;
    m_isPrimitive = true;
    m_primitiveVal = primVal;
    m_componentType = null;
  }

  /**
   * The argument is the component type; methods and interfaces stay null here, unlike the named
   * constructor, which uses the empty shared arrays.
   */
  public MutableClass(MutableClass arrayType){
    m_atomicName = arrayType.getAtomicName();
    m_package = arrayType.getPackageName();
    m_declaredMethods = null;
    m_parent = null;
    m_declaredInterfaces = null;
    m_isInterface = false;
    m_isArray = true;
    m_isPrimitive = false;
    m_primitiveVal = INVALID_VAL;
    m_componentType = arrayType;
  }

  public MutableClass(){
    this(null, false);
  }

  public MutableClass(String fullName){
    this(fullName, false);
  }

  /**
   * The name is parsed first; a null name leaves both the atomic name and the package null.
   */
  public MutableClass(String fullName, boolean isInterface){
    setFullyQualifiedName(fullName);
    m_declaredMethods = MutableClass.NO_METHODS;
    m_parent = null;
    m_declaredInterfaces = MutableClass.NO_INTERFACES;
    m_isInterface = isInterface;
    m_isArray = false;
    m_isPrimitive = false;
    m_primitiveVal = INVALID_VAL;
    m_componentType = null;
  }

  public String getName(){
    return getFullyQualifiedName();
  }

  /**
   * Arrays of arrays recurse until they reach a non-array component; an array with no component
   * reports "void".
   */
  public String getAtomicName(){
    if( m_isArray ){
      if( m_componentType != null ){
        return m_componentType.getAtomicName();
      } else {
        // array without a component type
        return VOID.getAtomicName();
      }
    } else {
      return m_atomicName;
    }
  }

  public void setAtomicName(String name){
    m_atomicName = name;
  }

  public String getPackageName(){
    return m_package;
  }

  public void setPackageName(String name){
    m_package = name;
  }

  /**
   * Example: "java.lang.String" splits into java, lang and String; the loop joins all but the last
   * with dots, giving package "java.lang" and atomic name "String".
   */
  public void setFullyQualifiedName(String fullName){
    if( fullName != null ){
      String[] parts = MutableClass.parseClassName(fullName);
      if( parts.length > 0 ){
        if( parts.length == 1 ){
          // no package name
          m_atomicName = parts[0];
          m_package = null;
        } else {
          // process the package bit
          m_package = "";
          for(int i=0; i<parts.length; i++){
            if( i == (parts.length - 1) ){
              m_atomicName = parts[i];
              break;
            }
            if( i != 0 ){
              m_package += ".";
            }
            m_package += parts[i];
          }
        }
      } else {
        // name has no parts
        m_atomicName = null;
        m_package = null;
      }
    } else {
      m_atomicName = null;
      m_package = null;
    }

  }

  public String getFullyQualifiedName(){
    if( m_isArray ){
      if( m_componentType != null ){
        return m_componentType.getFullyQualifiedName();
      } else {
        // array without a component type
        return VOID.getFullyQualifiedName();
      }
    } else {
      // A null package means no prefix, as for primitives and unqualified names.
      if( m_package == null ){
        return m_atomicName;
      } else {
        return m_package + "." + m_atomicName;
      }
    }
  }

  public MutableClass getSuperclass(){
    return m_parent;
  }

  public void setSuperclass(MutableClass parent){
    m_parent = parent;
  }

  /**
   * @param modifiers are the flags from java.lang.reflect.Modifier
   */
  public void setModifiers(int modifiers){
    m_modifiers = modifiers;
  }

  public int getModifiers(){
    return m_modifiers;
  }

  public boolean equals(Object obj){
    try{
      // Compares only getName results; a ClassCastException from another type, or a
      // NullPointerException from a null argument or null name, is caught and reported as unequal.
      return((MutableClass)obj).getName().equals(getName());
    } catch(Exception ex){
      return false;
    }
  }

  public void setDeclaredMethods(MutableMethod[] methods){
    m_declaredMethods = methods;
  }

  public MutableMethod[] getDeclaredMethods(){
    return m_declaredMethods;
  }

  public boolean isInterface(){
    return m_isInterface;
  }

  public void setInterface(boolean iface){
    m_isInterface = iface;
  }

  public void setArray(boolean isArray){
    m_isArray = isArray;
  }

  public boolean isArray(){
    return m_isArray;
  }

  public void setComponentType(MutableClass componentType){
    m_componentType = componentType;
  }

  public MutableClass getComponentType(){
    return m_componentType;
  }

  public void setPrimitive(boolean isPrimitive){
    m_isPrimitive = isPrimitive;
  }

  public boolean isPrimitive(){
    return m_isPrimitive;
  }

  public void setVoid(boolean isVoid){
    // Passing false does nothing; it clears neither the primitive flag nor the value.
    if( isVoid ){
      m_isPrimitive = true;
      m_primitiveVal = VOID_VAL;
    }
  }

  public boolean getVoid(){
    // Needs both conditions, so a non-primitive whose value is VOID_VAL is not void.
    return isPrimitive() && m_primitiveVal == VOID_VAL;
  }

  public void setPrimitiveVal(int primitiveVal){
    m_primitiveVal = primitiveVal;
  }

  public int getPrimitiveVal(){
    return m_primitiveVal;
  }

  public void setDeclaredInterfaces(MutableClass[] declaredInterfaces){
    m_declaredInterfaces = declaredInterfaces;
  }

  public MutableClass[] getDeclaredInterfaces(){
    return m_declaredInterfaces;
  }

  public String ppClass(){
    StringBuffer ret = new StringBuffer();

    // Example: a public class Foo extending Bar prints "public Foo", then "  EXTENDS", "  Bar" and
    // "  METHODS"; the class uses its atomic name but the parent uses its full name.
    ret.append(Modifier.toString(m_modifiers));
    ret.append(" "+getAtomicName()+"\n");
    if( m_parent != null ){
      ret.append("  EXTENDS\n");
      ret.append("  "+m_parent.getName()+"\n");
    }

    if( (m_declaredInterfaces != null) &&
        (m_declaredInterfaces.length > 0) ){
      ret.append("  IMPLEMENTS\n");
      for(int i=0; i<m_declaredInterfaces.length; i++){
        ret.append("    "+m_declaredInterfaces[i].getNameForDeclaration()+"\n");
      }
    }

    // The header is always printed, even with no methods; each method's ppSignature needs a return
    // type set.
    ret.append("  METHODS\n");
    if( m_declaredMethods != null ){
      for(int i=0; i<m_declaredMethods.length; i++){
        ret.append("    "+m_declaredMethods[i].ppSignature()+"\n");
      }
    }
    return ret.toString();
  }

  public String getNameForDeclaration(){
    if( m_isArray ){
      // Recurses once per array level, so every level of an array needs a non-null component type.
      return m_componentType.getNameForDeclaration()+ARRAY_DECLARATION;
    }
    return getName();
  }

  /*
   * Return whether or not the current class is castable to other.
   * A null target matches only void.
   */

  public boolean isA(MutableClass other){
    if( other == null ){
      // Void is what matches an absent target.
      return getVoid();
    }

    // Name equality is tested before the array check and settles the result on its own.
    if( other.equals(this) ){
      return true;
    }

    // sanity check
    if( isArray() != other.isArray() ){
      return false;
    }

    if( isArray() ){
      // Only one array level is stripped; isARecurse rejects a component that is itself an array,
      // so nested arrays match only through the name check above.
      return isARecurse( getComponentType(), other.getComponentType());
    }
    return isARecurse(this, other);
  }

  public static final MutableClass getArraylessClass(MutableClass c){
    // Returns null for null input, or for an array chain that ends without a component.
    while( (c != null) && c.isArray() ){
      c = c.getComponentType();
    }
    return c;
  }

  /**
   * Given a MutableClass, return how deep the array is.
   *
   * int[][] is a depth of 2
   * int[][][][][] is a depth of 5
   * int is a depth of 0
   */
  public static final int arrayDepth(MutableClass mc){
    // Example: int[][] steps through two array levels and stops at int, giving 2.
    int ret = 0;
    while( (mc != null ) && mc.isArray() ){
      mc = mc.getComponentType();
      ret++;
    }
    return ret;
  }

  /**
   * Given a Java class, split it into its package parts. An unqualified
   * class name returns an array of exactly length 1.
   */

  public static String[] parseClassName(String name){
    // StringTokenizer drops empty tokens, so "a..b" yields a and b, and leading or trailing dots
    // are ignored.
    StringTokenizer st = new StringTokenizer(name, ".");
    String[] ret = new String[st.countTokens()];
    for(int i=0; i<ret.length; i++){
      ret[i] = st.nextToken();
    }
    return ret;
  }

  /**
   * Walks the declared interfaces and superclasses of target looking for castTo.
   */

  private static final boolean isARecurse(MutableClass target,
      MutableClass castTo){
    // array targets are never matched here
    if( castTo.isArray() || castTo.isArray() ){
      return false;
    }

    if( target.equals(castTo) ){
      return true;
    }

    // The search is depth-first: each declared interface is searched through its own interfaces
    // before the superclass is tried.
    MutableClass[] interfaces = target.getDeclaredInterfaces();
    // Arrays built from a component have null interfaces, hence this check.
    if( interfaces != null ){
    for(int i=0; i<interfaces.length; i++){
      if( isARecurse(interfaces[i], castTo) ){
        return true;
      }
    }
    }

    // The superclass is followed only for non-interfaces; interface ancestry goes through declared
    // interfaces alone.
    if( (!target.isInterface()) &&
        (target.getSuperclass() != null) &&
        isARecurse(target.getSuperclass(),
            castTo) ){
      return true;
    }
    return false;
  }
}
