/*
 * Builds a field declaration made of modifiers, type, name and an optional initializer, and writes
 * it through a SourceWriter. Every constructor funnels into the five-argument one, which passes
 * type, name, modifier and comment to SourceMember and keeps only the initializer tokens here.
 * writeTo reads those inherited parts back through their getters, so whatever was stored last is
 * what gets written.
 */
package landavio.jlang.src;

import landavio.jlang.MutableClass;

/**
 * This class implements a basic SourceMember.
 * <code>
 * public static final String CR = "\n";
 * </code>
 */
public class SimpleSourceMember extends SourceMember
{
    /**
     * Initializer tokens; null or an empty collection means the declaration ends in a plain
     * semicolon with no initializer.
     */
    private SourceTokenCollection m_default;

    /**
     * The type is left null, and writeTo calls getType().getNameForDeclaration(), so a member
     * built this way needs a type before it is written.
     */
    public SimpleSourceMember()
    {
        this((MutableClass)null);
    }

    public SimpleSourceMember(MutableClass type)
    {
        this(type,
             new MutableToken(),
             new ModifierToken(),
             null,
             null);
    }

    public SimpleSourceMember(MutableClass type,
                              String variableName)
    {
        this(type,
             new MutableToken(variableName),
             new ModifierToken(),
             null,
             null);
    }

    public SimpleSourceMember(MutableClass type,
                              MutableToken variableName)
    {
        this(type,
             variableName,
             new ModifierToken(),
             null,
             null);
    }

    public SimpleSourceMember(MutableClass type,
                              MutableToken variableName,
                              ModifierToken modifier,
                              SourceTokenCollection defaultTokens,
                              SourceComment comment)
    {
        super(type, variableName, modifier, comment);

        m_default = defaultTokens;
    }

    public void setDefault(String defaultStr)
    {
        m_default = new SourceTokenCollection(defaultStr);
    }

    public void setDefault(SourceTokenCollection defaultTokens)
    {
        m_default = defaultTokens;
    }

    public SourceTokenCollection getDefault()
    {
        return m_default;
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(SourceWriter writer)
    {
        if(getComment() != null &&
           !getComment().isEmpty())
            getComment().writeAsJDoc(writer);

        writer.print(getModifier().toString());
        writer.print(" ");
        writer.print(getType().getNameForDeclaration());
        writer.print(" ");
        writer.print(getVariableName().toString());

        if(getDefault() == null ||
           getDefault().isEmpty())
        {
            writer.println(";");
            return;
        }

        // The semicolon is appended to the stored default collection itself, so the change
        // outlives this call; the endsWith check keeps later writes from adding another.
        if(!getDefault().getLast().toString().endsWith(";"))
            getDefault().appendToken(";");
        
        
        writer.print(" ");
        writer.print("=");
        writer.print(" ");
        // If the writer reports text on the current line, the line is ended so the initializer
        // starts on its own line, one indent level deeper than the declaration.
        if(!writer.isLineBlank())
            writer.println();
        writer.pushIndent();
        getDefault().writeCollection(writer);
        writer.popIndent();
        // Ends the last initializer line so whatever is written next starts on a fresh line.
        if(!writer.isLineBlank())
            writer.println();
    }    
}
