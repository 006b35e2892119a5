/*
 * Abstract base for fields that adds a ModifierToken to the type, name and comment held by
 * DeclaredAsPassed, and leaves the output format to subclasses. SourceClass reads this modifier to
 * order members and to decide where gaps separate groups of them.
 */
package landavio.jlang.src;

import landavio.jlang.JavaSymbols;
import landavio.jlang.MutableClass;

/**
 * <p>Represents a member field.</p>
 */
public abstract class SourceMember
    extends DeclaredAsPassed
    implements SourceRegion, JavaSymbols
{
    /**
     * Must be non-null for any member placed in a SourceClass, which reads
     * getModifier().getModifiers() while sorting and writing; the four-argument constructor stores
     * whatever it is passed.
     */
    private ModifierToken m_modifier;

    public SourceMember()
    {
        this((MutableClass)null);
    }

    public SourceMember(MutableClass type)
    {
        // The shorter constructors supply an empty name token, a fresh ModifierToken and no
        // comment.
        this(type,
             new MutableToken(),
             new ModifierToken(),
             null);
    }

    public SourceMember(MutableClass type,
                        String variableName)
    {
        this(type,
             new MutableToken(variableName),
             new ModifierToken(),
             null);
    }

    public SourceMember(MutableClass type,
                        MutableToken variableName)
    {
        this(type,
             variableName,
             new ModifierToken(),
             null);
    }

    public SourceMember(MutableClass type,
                        MutableToken variableName,
                        ModifierToken modifier,
                        SourceComment comment)
    {
        super(type, variableName, comment);
        m_modifier = modifier;
    }

    /**
     * Wraps raw modifier bits in a new ModifierToken, replacing any previous one.
     */
    public void setModifier(int modifiers)
    {
        setModifier(new ModifierToken(modifiers));
    }

    /**
     * <p>Sets the modifier for this member.</p>
     *
     * @see landavio.jlang.src.SourceClass#addSourceMember(SourceMember)
     * @see #getModifier()
     */
    public void setModifier(ModifierToken modifier)
    {
        m_modifier = modifier;
    }

    /**
     * <p>Returns the modifier for this member.</p>
     *
     * <p>Members are grouped by their modifiers when a class is written.</p>
     *
     * @see #setModifier(ModifierToken)
     */
    public ModifierToken getModifier()
    {
        return m_modifier;
    }

    /**
     * {@inheritDoc}
     */
    public abstract void writeTo(SourceWriter writer);
}
