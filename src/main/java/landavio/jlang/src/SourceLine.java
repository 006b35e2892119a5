/*
 * A token collection that writes its tokens and then ends the line; its add and append variants
 * return the same SourceLine so calls can be chained.
 */
package landavio.jlang.src;

/**
 * A SourceTokenCollection written out as a single line.
 */
public class SourceLine
    extends SourceTokenCollection
{
    public SourceLine()
    {
        super();
    }

    public SourceLine(String firstToken)
    {
        super(firstToken);
    }

    public SourceLine(SourceToken firstToken)
    {
        super(firstToken);
    }

    public SourceLine add(String str)
    {
        addToken(str);
        return this;
    }

    public SourceLine add(SourceToken token)
    {
        addToken(token);
        return this;
    }

    public SourceLine add(SourceTokenCollection collection)
    {
        addCollection(collection);
        return this;
    }

    public SourceLine append(String str)
    {
        appendToken(str);
        return this;
    }

    public SourceLine append(SourceToken token)
    {
        appendToken(token);
        return this;
    }

    /**
     * @see landavio.jlang.src.SourceRegion#writeTo(SourceWriter)
     */
    public void writeTo(SourceWriter writer)
    {
        // An empty line writes nothing at all, not even a line break, so an empty SourceLine in a
        // block leaves no blank line.
        if(isEmpty())
        {
            return;
        }

        super.writeTo(writer);
        // The line is ended only if the tokens left text on it, which avoids a doubled break.
        if(!writer.isLineBlank())
        {
            writer.println();
        }
    }
}
