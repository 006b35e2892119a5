package landavio.jlang.src;

/**
 * This class represents a Java constructor.
 *
 * <p>Constructors are a type of method so we subclass SourceMethod.</p>
 */
public class SourceConstructor
    extends SourceMethod
{
    /**
     * <p>Constructors are not allowed to have return types.</p>
     *
     * @return null always.
     */
    public DeclaredWithType getReturnType()
    {
        // Overrides any inherited return type with null, whatever was set.
        return null;
    }
}
