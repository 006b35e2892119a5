/*
 * Assembles a class or interface declaration from a MutableClass plus separately added fields, a
 * static initializer, constructors, methods and inner classes, and writes it as Java source. The
 * MutableClass supplies the header: modifiers, name, interface flag, superclass and declared
 * interfaces. writeTo emits the parts in a fixed order: fields, static initializer, constructors,
 * methods, inner classes. Each section is written only when it has content and is preceded by line
 * breaks. Fields, constructors and methods are reordered by modifier just before writing, while
 * inner classes keep the order they were added.
 */
package landavio.jlang.src;

import java.util.ArrayList;
import java.util.Collections;

import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;

/**
 * This class represents a Java Class or Interface.
 */
public class SourceClass
    implements SourceRegion, JavaSymbols
{
    /**
     * Optional Javadoc written above the header; null means no comment is written.
     */
    private SourceComment m_classComment;
    /**
     * Raw list of SourceMember in insertion order; addSourceMember does no null or duplicate
     * check, so an entry added twice is written twice.
     */
    private ArrayList m_sourceMembers;
    private SourceStaticInitializer m_staticInit;
    /**
     * Raw list of SourceConstructor in insertion order; output order is decided only when
     * getOrderedConstructors runs.
     */
    private ArrayList m_constructors;
    private ArrayList m_sourceMethods;
    /**
     * Nested SourceClass instances, written recursively in the order they were added.
     */
    private ArrayList m_innerClasses;
    /**
     * writeTo dereferences this immediately, so it must be non-null before writing, even though
     * the no-argument constructor leaves it null until setMClass is called.
     */
    private MutableClass m_class;


    public SourceClass()
    {
        this(null);
    }

    /**
     * The lists are created before the class is stored, so parts can be added whether or not a
     * MutableClass has been given yet.
     */
    public SourceClass(MutableClass theClass)
    {
        m_sourceMembers = new ArrayList();
        m_constructors = new ArrayList();
        m_sourceMethods = new ArrayList();
        m_innerClasses = new ArrayList();

        setMClass(theClass);
    }

    /**
     * <p>Sets the doc comment describing this class.</p>
     *
     * <p>Can be null.</p>
     * @see #getClassComment()
     */
    public void setClassComment(SourceComment classComment)
    {
        m_classComment = classComment;
    }

    /**
     * <p>Returns the doc comment describing this class.</p>
     *
     * @see #setClassComment(SourceComment)
     */
    public SourceComment getClassComment()
    {
        return m_classComment;
    }

    /**
     * <p>Sets the static init code block.</p>
     *
     * <p>Can be null.</p>
     */
    public void setStaticInit(SourceStaticInitializer staticInit)
    {
        m_staticInit = staticInit;
    }

    /**
     * Returns the static initialiation block for this class.
     *
     * @see #setStaticInit(SourceStaticInitializer)
     */
    public SourceStaticInitializer getStaticInit()
    {
        return m_staticInit;
    }

    /**
     * <p>Sets the MutableClass for this class.</p>
     *
     * <p>Calling this can change the name of the class and also its 
     * access modifiers.</p>
     *
     * @see #getMClass()
     */
    public void setMClass(MutableClass theClass)
    {
        m_class = theClass;
    }

    /**
     * <p>Returns the MutableClass for this class.</p>
     *
     * <p>Currently you'll have to hand create any extra needed 
     * SourceMembers and do an addSourceMember(SourceMember) to get it into
     * its field.</p>
     *
     * <p>Also the methods have to be hand added to the method list.</p>
     *
     * @see #addSourceMember(SourceMember)
     * @see #addSourceConstructor(SourceConstructor)
     * @see #addSourceMethod(SourceMethod)
     */
    public MutableClass getMClass()
    {
        return m_class;
    }

    /**
     * Add a field based member to this class.
     */
    public void addSourceMember(SourceMember member)
    {
        m_sourceMembers.add(member);
    }

    /** 
     * Add a constructor to this class.
     */
    public void addSourceConstructor(SourceConstructor constructor)
    {
        m_constructors.add(constructor);
    }

    /**
     * Add an object method to this class.
     */
    public void addSourceMethod(SourceMethod method)
    {
        m_sourceMethods.add(method);
    }

    /**
     * Add an inner class to this class.
     */
    public void addInnerClass(SourceClass innerClass)
    {
        m_innerClasses.add(innerClass);
    }

    /**
     * Pairs each member with its insertion index and its modifier bits in an OrderedMember, sorts
     * by that wrapper's natural ordering and then reverses the result, so members come out in
     * descending order of that comparison. The wrappers exist only for sorting; the returned array
     * holds the original SourceMember objects.
     */
    private SourceMember[] getOrderedMembers()
    {
        ArrayList forSorting;
        SourceMember member;
        SourceMember[] ret;

        forSorting = new ArrayList();

        for(int i = 0; i < m_sourceMembers.size(); i++)
        {
            member = (SourceMember)m_sourceMembers.get(i);
            
            // getModifier() must return non-null here, or writing the class fails with a
            // NullPointerException.
            forSorting.add(new OrderedMember(member,
                                             i,
                                             member.getModifier().getModifiers()));
        }

        Collections.sort(forSorting);
        Collections.reverse(forSorting);

        ret = new SourceMember[forSorting.size()];

        for(int i = 0; i < forSorting.size(); i++)
        {
            ret[i] = (SourceMember)((OrderedMember)forSorting.get(i)).getTargetObject();
        }

        return ret;
    }

    /**
     * Same scheme as getOrderedMembers but with OrderedMethod wrappers; constructors and methods
     * are sorted in separate lists and never mixed.
     */
    private SourceConstructor[] getOrderedConstructors()
    {
        ArrayList forSorting;
        SourceConstructor constructor;
        SourceConstructor[] ret;

        forSorting = new ArrayList();

        for(int i = 0; i < m_constructors.size(); i++)
        {
            constructor = (SourceConstructor)m_constructors.get(i);

            forSorting.add(new OrderedMethod(constructor,
                                             i,
                                             constructor.getModifier().getModifiers()));
        }

        Collections.sort(forSorting);
        Collections.reverse(forSorting);

        ret = new SourceConstructor[forSorting.size()];

        for(int i = 0; i < forSorting.size(); i++)
        {
            ret[i] = (SourceConstructor)((OrderedMethod)forSorting.get(i)).getTargetObject();
        }

        return ret;
    }

    /**
     * Orders methods exactly as getOrderedConstructors orders constructors.
     */
    private SourceMethod[] getOrderedMethods()
    {
        ArrayList forSorting;
        SourceMethod method;
        SourceMethod[] ret;

        forSorting = new ArrayList();

        for(int i = 0; i < m_sourceMethods.size(); i++)
        {
            method = (SourceMethod)m_sourceMethods.get(i);

            forSorting.add(new OrderedMethod(method,
                                             i,
                                             method.getModifier().getModifiers()));
        }

        Collections.sort(forSorting);
        Collections.reverse(forSorting);

        ret = new SourceMethod[forSorting.size()];

        for(int i = 0; i < forSorting.size(); i++)
        {
            ret[i] = (SourceMethod)((OrderedMethod)forSorting.get(i)).getTargetObject();
        }
        
        return ret;
    }

    /**
     * Unlike the other helpers this does not sort, so inner classes appear in the order
     * addInnerClass was called.
     */
    private SourceClass[] getInnerClasses()
    {
        return (SourceClass[])m_innerClasses.toArray(new SourceClass[m_innerClasses.size()]);
    }

    public void writeTo(SourceWriter writer)
    {
        int i;
        SourceMember[] members;
        SourceClass[] innerClasses;
        SourceConstructor[] constructors;
        SourceMethod[] methods;
        String modifierStr;
        MutableClass[] interfaces;
        MutableClass[] extendedInterfaces;

        if(getClassComment() != null)
            getClassComment().writeAsJDoc(writer);

        // The class modifiers are formatted by the same ModifierToken used for members; an empty
        // result prints nothing, which avoids a leading space.
        modifierStr = new ModifierToken(getMClass().getModifiers()).toString();

        if(modifierStr.length() > 0)
        {
            writer.print(modifierStr);
            writer.print(" ");
        }

        // Interfaces list their declared interfaces after extends and get no superclass clause;
        // classes take the else branch.
        if(getMClass().isInterface())
        {
            writer.print("interface");
            writer.print(" ");
            writer.print(getMClass().getAtomicName());

            // A null or empty array means no extends clause is written.
            extendedInterfaces = getMClass().getDeclaredInterfaces();

            if(extendedInterfaces != null &&
               extendedInterfaces.length > 0)
            {
                writer.println();
                writer.printIndent();
                writer.print("extends");
                writer.print(" ");

                for(i = 0; i < extendedInterfaces.length; i++)
                {
                    if(i != 0)
                    {
                        writer.println();
                        writer.printIndent();
                    }

                    writer.print(extendedInterfaces[i].getFullyQualifiedName());

                    if(i != extendedInterfaces.length - 1)
                        writer.println(",");

                    writer.print(" ");
                }
            }
        }
        else
        {
            writer.print("class");
            writer.print(" ");
            writer.print(getMClass().getAtomicName());
            writer.print(" ");

            // A null superclass and one whose fully qualified name is java.lang.Object are both
            // omitted, so only other superclasses get an extends clause on its own indented line.
            if(getMClass().getSuperclass() != null &&
               !"java.lang.Object".equals(getMClass().getSuperclass().getFullyQualifiedName()))
            {
                writer.println();
                writer.printIndent();
                writer.print("extends");
                writer.print(" ");
                writer.print(getMClass().getSuperclass().getFullyQualifiedName());
                writer.print(" ");
            }

            interfaces = getMClass().getDeclaredInterfaces();

            if(interfaces != null &&
               interfaces.length > 0)
            {
                writer.println();
                writer.printIndent();
                writer.print("implements");
                writer.print(" ");

                // Each interface after the first starts on a new line indented by printIndent, and
                // every name except the last is followed by a comma.
                for(i = 0; i < interfaces.length; i++)
                {
                    if(i != 0)
                    {
                        writer.println();
                        writer.printIndent();
                    }

                    writer.print(interfaces[i].getFullyQualifiedName());

                    if(i != interfaces.length - 1)
                        writer.println(",");

                    writer.print(" ");
                }
            }
        }

        // The opening brace ends the header; everything written before the matching popIndent is
        // one indent level deeper.
        writer.println("{");
        writer.pushIndent();

        members = getOrderedMembers();

        if(members != null &&
           members.length > 0)
        {
            writer.println();
            writer.println();

            for(i = 0; i < members.length; i++)
            {
                // Two println calls separate neighbouring members whose modifier values differ.
                // For example, a static final field followed by a private field gets the gap,
                // while two private fields in a row do not.
                if(i != 0 &&
                   members[i - 1].getModifier().getModifiers() != members[i].getModifier().getModifiers())
                {
                    writer.println();
                    writer.println();
                }

                members[i].writeTo(writer);
            }
        }

        // The static initializer, if set, follows the fields under a fixed banner comment.
        if(getStaticInit() != null)
        {
            writer.println();
            writer.println();
            writer.println("//==========================");
            writer.println("// Static initializer");
            getStaticInit().writeTo(writer);
        }

        constructors = getOrderedConstructors();

        if(constructors != null &&
           constructors.length > 0)
        {
            writer.println();
            writer.println();
            writer.println();

            // Each constructor is followed by a line break; the dashed separator is written only
            // between constructors, not after the last one.
            for(int j = 0; j < constructors.length; j++)
            {
                constructors[j].writeTo(writer);

                writer.println();

                if(j != constructors.length - 1)
                {
                    writer.println("//----------------------------------------------------------------------");
                    writer.println();
                    writer.println();
                }
            }
        }

        methods = getOrderedMethods();

        if(methods != null &&
           methods.length > 0)
        {
            writer.println();
            writer.println();
            writer.println();

            // Methods follow the same separator rule as constructors.
            for(int j = 0; j < methods.length; j++)
            {
                methods[j].writeTo(writer);

                writer.println();

                if(j != methods.length - 1)
                {
                    writer.println("//----------------------------------------------------------------------");
                    writer.println();
                    writer.println();
                }
            }
        }

        innerClasses = getInnerClasses();

        if(innerClasses != null &&
           innerClasses.length > 0)
        {
            writer.println();
            writer.println();

            // Each inner class is written by a recursive writeTo after a separator comment, and
            // its output starts at this class's body indent.
            for(i = 0; i < innerClasses.length; i++)
            {
                writer.println();
                writer.println("//-- Inner Class Separator --");
                innerClasses[i].writeTo(writer);
                writer.println();
            }
        }

        writer.popIndent();
        // The closing brace is printed without a line break, so the caller decides what follows
        // it.
        writer.print("}");
    }
}
