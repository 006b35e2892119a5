/*
 * Represents a procedure-call element whose calls are carried out by reflection on a delegate
 * object. callProc stores the incoming XML command as the opaque object. executeCommand then reads
 * the method name and typed arguments from it, invokes the matching public method declared by the
 * delegate's own class, and the result comes back as a string. printXML writes the element with a
 * listing of the delegate's declared methods, which is built once and cached until setDelegate
 * replaces the delegate.
 */
package landavio;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

import landavio.xml.XMLElement;

/**
 * A class to mirror the xml data in procedure call elements.
 */

public class ProcElement extends OpaqueElement
{
    public static final String METHOD_TAG = "method";
    public static final String POSITION_TAG = "position";
    public static final String TYPE_TAG = "type";
    public static final String INTEGER_TYPE = "integer";
    public static final String LONG_TYPE = "long";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String STRING_TYPE = "string";
    
    private String m_methodsString;
    private Object m_delegate;
    
    public ProcElement(Element parent, String name, String comment)
    {
        this(parent, name, comment, null);
    }
    
    /**
     * Starts with an empty XMLElement as the opaque object; any exception from setting it is
     * ignored.
     */
    public ProcElement(Element parent, String name, String comment, Object delegate)
    {
        super(parent, name, comment);
        try {
            setOpaqueObject(new XMLElement());
        } catch(Exception ex) { }
        m_delegate = delegate;
        setExternalizationPolicy(1);
    }
    
    public String getType() { return "Proc_" + super.getType(); }
    
    public void setDelegate(Object delegate)
    {
        m_delegate = delegate;
        // Clears the cached method listing so that printXML rebuilds it for the new delegate.
        m_methodsString = null;
    }

    public Object getDelegate()
    {
        return m_delegate;
    }


    /**
     * A delegate must be set first; a null result from the invoked method comes back as an empty
     * string.
     */
    public String callProc(XMLElement object) 
        throws IllegalAccessException, IllegalArgumentException,
               InvocationTargetException, NoSuchMethodException, NoSuchElementException
    {
        super.setOpaqueObject(object);
        return objectToString(executeCommand(object));
    }

    protected String objectToString(Object obj)
    {
        if(obj == null) return "";
        return obj.toString();
    }

    protected Object executeCommand(XMLElement cmdRoot)
        throws NoSuchMethodException, IllegalAccessException,
               IllegalArgumentException, InvocationTargetException,
               NoSuchElementException
    {
        // Each child element becomes one argument, in order. Its type attribute picks the
        // parameter class and its trimmed text is parsed into the value: type "integer" with text
        // " 42 " gives int 42. Unparsable numbers raise NumberFormatException, and boolean text
        // other than "true" in any case becomes false.
        String methodName = cmdRoot.getAttribute(METHOD_TAG);
        Class[] argClasses = new Class[cmdRoot.getNumChildren()];
        Object[] params = new Object[argClasses.length];
        for(int i=0;i<argClasses.length;i++) {
            XMLElement argChild = cmdRoot.getChild(i);
            String argType = argChild.getAttribute(TYPE_TAG);
            if(argType.equals(INTEGER_TYPE)) {
                argClasses[i] = Integer.TYPE;
                params[i] = Integer.valueOf(argChild.getTrimmedData());
            } else if(argType.equals(LONG_TYPE)) {
                argClasses[i] = Long.TYPE;
                params[i] = Long.valueOf(argChild.getTrimmedData());
            } else if(argType.equals(BOOLEAN_TYPE)) {
                argClasses[i] = Boolean.TYPE;
                params[i] = Boolean.valueOf(argChild.getTrimmedData());
            } else if(argType.equals(STRING_TYPE)) {
                // argType is a String, so this is String.class.
                argClasses[i] = argType.getClass();
                params[i] = argChild.getTrimmedData();
            }
        }

        Class delClass = m_delegate.getClass();
        // getMethod finds public methods, inherited ones included, whose parameter types match
        // exactly. The check below rejects any method not declared by the delegate's own class,
        // such as toString from Object.
        Method method = delClass.getMethod(methodName, argClasses);
        if(method.getDeclaringClass() != delClass) {
            throw new NoSuchMethodException(methodName);
        }
        return method.invoke(m_delegate, params);
    }


    public void printXML(PrintWriter out)
    {
        out.print(getIndentString());
        out.print("<");
        out.print(getName());
        out.print(getAttributesString());
        out.println(">");
        // Raises the indent level so each method entry prints one level deeper; it must stay
        // paired with popLevel.
        pushLevel();
        out.print(getMethodsString());
        popLevel();
            
        out.print(getIndentString());
        out.print("</");
        out.print(getName());
        out.println(">");
    }

    private String getMethodsString()
    {
        if(m_delegate == null) return "";
        if(m_methodsString != null) return m_methodsString;

        StringBuffer sb = new StringBuffer();
        // Lists every declared method, non-public ones included. Each becomes a ListElement named
        // after the method, whose entries are the parameter types' Class.toString text, such as
        // "int" or "class java.lang.String".
        Method[] meths = m_delegate.getClass().getDeclaredMethods();
        for(int i=0;i<meths.length;i++) {
            Method m = meths[i];
            ListElement le = new ListElement(m.getName(), "Proc", "Arg");
            Class[] ca = m.getParameterTypes();
            for(int j=0;j<ca.length;j++) {
                try {
                    le.addString(ca[j].toString());
                } catch(BadElementException bve) { bve.printStackTrace(); }
            }
            sb.append(le.toXMLString());
        }
        m_methodsString = sb.toString();
        return m_methodsString;
    }
}
