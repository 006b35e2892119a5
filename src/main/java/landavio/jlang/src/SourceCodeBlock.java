package landavio.jlang.src;

import landavio.jlang.JavaSymbols;

/**
 * Writes a header made of the pre-block tokens, then a braced body indented one level deeper.
 */
public class SourceCodeBlock
    implements SourceRegion, JavaSymbols
{
    private SourceBlock m_body;
    private SourceTokenCollection m_preBlockCode;

    /**
     * <p>Sets the pre-block code.</p>
     *
     * <p>This is everything up and to the beginning of the open curly brace,
     * <code>"{"</code>.</p>
     *
     * <p>Can't be null, but the collection it references can be empty.</p>
     */
    public void setPreBlockCode(SourceTokenCollection preBlockCode)
    {
        m_preBlockCode = preBlockCode;
    }

    /**
     * <p>Returns the pre-block code.  This is everything up and to the beginning
     * of the open curly brace, <code>"{"</code></p>
     *
     *
     * @see #setPreBlockCode(SourceTokenCollection)
     */
    public SourceTokenCollection getPreBlockCode()
    {
        return m_preBlockCode;
    }

    /**
     * <p>Sets the entire body of the code block.</p>
     *
     * <p>Can be null, in which case the block is written empty.</p>
     */
    public void setBody(SourceBlock body)
    {
        m_body = body;
    }

    /**
     * Returns the SourceBlock holding the code written between the curly
     * braces.
     *
     * @see #setBody(SourceBlock)
     */
    public SourceBlock getBody()
    {
        return m_body;
    }

    /**
     * @see landavio.jlang.src.SourceRegion#writeTo(SourceWriter)
     */
    public void writeTo(SourceWriter writer)
    {
        // The pre-block code must be set before writing; it is used here without a null check.
        getPreBlockCode().writeCollection(writer);

        writer.print(" ");
        writer.print("{");
        // The opening brace ends the header line so the body starts on the next one.
        writer.println();
        writer.pushIndent();

        // A null body still writes the braces, giving an empty block on two lines.
        if(getBody() != null)
            getBody().writeTo(writer);

        writer.popIndent();
        writer.println("}");
    }
}
