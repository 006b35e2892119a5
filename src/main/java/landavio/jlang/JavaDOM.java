/*
 * Turns a reflected Class into a MutableClass, recursing through its superclass, interfaces and
 * declared method signatures. Non-array classes share one static cache keyed by Class. The method
 * is synchronized, so only one thread fills the cache at a time.
 */
package landavio.jlang;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Builds the MutableClass model of a loaded Class. Primitives and void map
 * to the shared MutableClass constants; every other class is built once and
 * cached.
 */
public class JavaDOM {
  /**
   * Primitives are found by comparing names with Class.getName(), such as "int".
   */
  private static final MutableClass[] s_primitives = {
    MutableClass.BOOLEAN, MutableClass.CHAR, MutableClass.BYTE,
    MutableClass.SHORT, MutableClass.INT, MutableClass.LONG,
    MutableClass.FLOAT, MutableClass.DOUBLE, MutableClass.VOID};

  private static final HashMap s_cache = new HashMap();

  public static synchronized MutableClass getMutableClass(Class c){
    if( c.isPrimitive() ){
      for(int i=0; i<s_primitives.length; i++){
        if( s_primitives[i].getName().equals(c.getName()) ){
          return s_primitives[i];
        }
      }
    }
    // Array models are not cached: each call wraps the component's model, so int[][] becomes a
    // wrap around a wrap of the int model.
    if( c.isArray() ){
      return new MutableClass(getMutableClass(c.getComponentType()));
    }

    MutableClass ret = (MutableClass)s_cache.get(c);
    if( ret != null ){
      return ret;
    }

    // cached before it is filled in, as its methods may refer to it
    ret = new MutableClass(c.getName(), c.isInterface());
    s_cache.put(c, ret);
    ret.setModifiers(c.getModifiers());
    // getSuperclass is null for Object and for interfaces, so these get no superclass set.
    if( c.getSuperclass() != null ){
      ret.setSuperclass(getMutableClass(c.getSuperclass()));
    }
    ret.setDeclaredInterfaces(getMutableClasses(c.getInterfaces()));

    // Only methods declared here, of any access, are taken; inherited ones live in the superclass
    // and interface models.
    Method[] methods = c.getDeclaredMethods();
    MutableMethod[] mms = new MutableMethod[methods.length];
    for(int i=0; i<methods.length; i++){
      mms[i] = new MutableMethod(methods[i].getName(),
                                 getMutableClasses(methods[i].getParameterTypes()),
                                 getMutableClass(methods[i].getReturnType()),
                                 getMutableClasses(methods[i].getExceptionTypes()),
                                 methods[i].getModifiers());
    }
    ret.setDeclaredMethods(mms);
    return ret;
  }

  /**
   * Keeps the order of the input, so parameter positions match the reflected arrays; an empty
   * array gives an empty result.
   */
  private static MutableClass[] getMutableClasses(Class[] classes){
    MutableClass[] ret = new MutableClass[classes.length];
    for(int i=0; i<classes.length; i++){
      ret[i] = getMutableClass(classes[i]);
    }
    return ret;
  }
}
