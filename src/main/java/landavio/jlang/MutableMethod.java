/*
 * Holds a method's name, parameter types, return type, exception types and modifier flags as
 * settable fields, and renders them as a Java-style signature with ppSignature.
 * getOrderedExceptionTypes uses MutableClass.isA to reorder the declared exceptions so that a type
 * comes before any already placed type it can be cast to.
 */
package landavio.jlang;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * MutableMethod exists so that we can have mutable methods rather than using
 * Method. Since Method is final, we have to do it this way.
 */
public class MutableMethod{
    /**
     * Raw Modifier flags; 0 gives an empty modifier string in ppSignature.
     */
    private int m_modifiers = 0;
    private MutableClass[] m_exceptions;
    private String m_name;
    private MutableClass m_return;
    private MutableClass[] m_params;

    public MutableMethod(){
        // Leaves every reference field null, so a return type must be set before calling
        // ppSignature.
        this(null, null, null, null, 0);
    }

    public MutableMethod(String name, MutableClass[] args, MutableClass ret,
                         MutableClass[] exceptions, int modifiers){
        m_name = name;
        m_params = args;
        m_return = ret;
        m_exceptions = exceptions;
        m_modifiers = modifiers;
    }

    public MutableMethod(String name){
        this(name, null, null, null, 0);
    }

    public int getModifiers(){
        return m_modifiers;
    }

    public void setModifiers(int modifiers){
        m_modifiers = modifiers;
    }

    public MutableClass[] getExceptionTypes(){
        return m_exceptions;
    }

    public MutableClass[] getOrderedExceptionTypes(){
      /*
       * Each exception is inserted before the first already placed
       * exception it is castable to, so subtypes come before supertypes.
       */
      if( (m_exceptions == null) || (m_exceptions.length < 2) ){
        // For null, empty or single-entry arrays, the stored array itself is returned rather than
        // a new one.
        return m_exceptions;
      }

      ArrayList ret = new ArrayList(m_exceptions.length);

      // seed
      ret.add(m_exceptions[0]);

      // Example: for [Exception, IOException] with Exception as IOException's superclass, the seed
      // is [Exception]; IOException isA Exception at j=0, giving [IOException, Exception].
      for(int i=1; i<m_exceptions.length; i++){
          MutableClass thisException = m_exceptions[i];
          boolean added = false;

        for(int j=0; j<ret.size(); j++){
            // Only the first castable entry counts, and placed entries are never reordered; a
            // duplicate name also matches, so it lands just before its twin.
            if( thisException.isA( (MutableClass)ret.get(j) ) ){
              ret.add(j, thisException);
              added = true;
              break;
            }
        }
        // No placed entry is a type it can be cast to, so it goes last.
        if( !added ){
          ret.add(thisException);
        }
      }

      return (MutableClass[])ret.toArray(new MutableClass[ret.size()]);

    }

    public void setExceptionTypes(MutableClass[] exceptions){
        m_exceptions = exceptions;
    }

    public String getName(){
        return m_name;
    }

    public void setName(String name){
        m_name = name;
    }

    public MutableClass getReturnType(){
        return m_return;
    }

    public void setReturnType(MutableClass ret){
        m_return = ret;
    }

    public MutableClass[] getParameterTypes(){
        return m_params;
    }

    public void setParameterTypes(MutableClass[] params){
        m_params = params;
    }

    public String ppSignature(){
        // Parameters are named by position, a0, a1 and so on; public int get taking a
        // java.lang.String renders as "public int get(java.lang.String a0)".
        String args = "";
        if( (m_params != null) &&
            (m_params.length > 0) ){
            for(int i=0; i<m_params.length; i++){
                if( i != 0 ){
                    args += ", ";
                }
                args += m_params[i].getNameForDeclaration()+" a"+i;
            }
        }

        String exceptions = "";
        if( (m_exceptions != null) &&
            (m_exceptions.length > 0) ){
            exceptions += " throws ";
            for(int i=0; i<m_exceptions.length; i++){
                if( i != 0 ){
                    exceptions += ", ";
                }
                exceptions += m_exceptions[i].getNameForDeclaration();
            }
        }


        // getReturnType must be non-null or this throws; with modifiers 0, Modifier.toString
        // returns an empty string, so the result begins with a space.
        return Modifier.toString(m_modifiers)+" "+
                           getReturnType().getNameForDeclaration()+
                                " "+getName()+
                           "("+args+")"+exceptions;
    }
}
