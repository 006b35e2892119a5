package landavio.jlang.src;

import java.util.ArrayList;

/**
 * SourceComment is a class for generating nice JavaDoc comments.
 *
 * <p>Mostly it just wraps text and marks a comment block!  And even has a few hooks for making nice line
 * breaks and paragraphs and blocks of text.</p>
 */
public class SourceComment
{
    /**
     * Ordered elements, each either a text token or a line-break marker.
     */
    private ArrayList m_list;

    /**
     * Creates an empty comment.
     */
    public SourceComment()
    {
        this((String)null);
    }

    /**
     * Creates a comment with the specified first line.
     */
    public SourceComment(String first)
    {
        m_list = new ArrayList();

        if(first != null)
            add(first);
    }

    /**
     * Creates a comment with all the lines of a string array each being a
     * line in the SourceComment.
     */
    public SourceComment(String[] initial)
    {
        this(initial, true);
    }

    /**
     * Creates a comment with all the lines of a string array each being a
     * line in the SourceComment.
     *
     * @param moarLines Adds new line chraacters after each element in the
     * incomming String array if <code>true</code>.
     */
    public SourceComment(String[] initial, boolean moarLines)
    {
        m_list = new ArrayList();

        if(initial != null)
            add(initial, moarLines);
    }

    /**
     * <p>Inserts the specified string as the first element in the comment.</p>
     *
     * @see #getFirst()
     */
    public SourceComment setFirst(String str)
    {
        return setFirst(new MutableToken(str));
    }

    /**
     * <p>Inserts the specified token as the first element in the comment.</p>
     *
     * @see #getFirst()
     */
    public SourceComment setFirst(SourceToken token)
    {
        // Inserting at index 0 shifts every existing element; the new token is never merged with
        // the old first one.
        m_list.add(0, new SCInternalToken(token));

        return this;
    }

    /**
     * <p>Returns the first element in the comment.</p>
     *
     * <p>If the comment is empty or starts with a line break an empty token
     * is returned.</p>
     *
     * @see #setFirst(String)
     */
    public SourceToken getFirst()
    {
        SCInternalToken ret;

        // An empty token rather than null, so callers can always call toString on the result.
        if(m_list.size() == 0)
            return new MutableToken();

        ret = (SCInternalToken)m_list.get(0);

        if(ret.isNewLine)
            return new MutableToken();
        else
            return ret.token;
    }

    /**
     * <p>Adds the specified string to the comment.</p>
     *
     * <p>This won't make any changes to the previous element.</p>
     *
     * @see #append(String)
     */
    public SourceComment add(String str)
    {
        add(new MutableToken(str));
        return this;
    }

    /**
     * <p>Adds the specified token to the comment.</p>
     *
     * <p>This won't make any changes to the previous element.</p>
     *
     * @see #append(String)
     */
    public SourceComment add(SourceToken token)
    {
        m_list.add(new SCInternalToken(token));

        return this;
    }

    /**
     * <p>Appends the specified string to the last element in the comment.  If
     * there are no elements the specified string is added as the first.</p>
     *
     * @see #add(String)
     */
    public SourceComment append(String str)
    {
        append(new MutableToken(str));

        return this;
    }

    /**
     * <p>Appends the specified token to the last element in the comment.  If
     * there are no elements the specified token is added as the first.</p>
     *
     * @see #add(String)
     */
    public SourceComment append(SourceToken token)
    {
        SCInternalToken prevTail;

        if(m_list.size() == 0)
            add(token);
        else
        {
            // The tail is taken off and put back: after a line break the new token starts a
            // separate element; otherwise both merge into one CompoundToken. E.g.
            // add("a").append("b") leaves one element, while add("a").newLine().append("b") leaves
            // three.
            prevTail = (SCInternalToken)m_list.remove(m_list.size()-1);

            if(prevTail.isNewLine)
            {
                m_list.add(prevTail);
                m_list.add(new SCInternalToken(token));
            }
            else
            {
                SourceToken compound;

                compound = new CompoundToken(prevTail.token, token);

                m_list.add(new SCInternalToken(compound));
            }
        }

        return this;
    }

    /**
     * Adds an empty element into the comment signifying a line break where
     * necessary.
     */
    public SourceComment newLine()
    {
        m_list.add(new SCInternalToken());

        return this;
    }

    /**
     * Adds an array of Strings as SourceTokens to the comment, with an optional
     * newLine() after each string element.
     */
    public SourceComment add(String[] strs,
                             boolean newLineForEach)
    {
        // strs must not be null; the array constructor checks for null before calling this.
        for(int i = 0; i < strs.length; i++)
        {
            add(strs[i]);
            if(newLineForEach)
                newLine();
        }

        return this;
    }

    /**
     * <p>Returns true if the comment doesn't have any elments in it.</p>
     */
    public boolean isEmpty() 
    {
        return m_list.size() == 0;
    }

    /**
     * Writes this comment out as though it were a C style comment.
     */
    public void writeAsCComment(SourceWriter writer)
    {
        writeCommentPart(writer, "// ", "");
    }

    /**
     * Writes this comment out as though it were a true Java doc comment.
     */
    public void writeAsJDoc(SourceWriter writer)
    {
        openJDoc(writer);
        writeAsJDocPart(writer);
        closeJDoc(writer);
    }

    /**
     * Writes out the opening marker of a Java doc comment followed by a line
     * break.
     */
    public static void openJDoc(SourceWriter writer)
    {
        writer.println("/**");
    }

    /**
     * Writes out the closing marker of a Java doc comment.
     */
    public static void closeJDoc(SourceWriter writer)
    {
        writer.println(" */");
    }

    /**
     * This method writes out this Source comment as the body of a Java doc
     * comment without writing out the opening marker or the closing marker.
     */
    public void writeAsJDocPart(SourceWriter writer)
    {
        writeCommentPart(writer, " * ", "");
    }

    /**
     * Every output line starts with linePrePend. blankLineChar follows the prefix on the line
     * written for a break marker, and both callers pass an empty string.
     */
    private void writeCommentPart(SourceWriter writer,
                                  String linePrePend,
                                  String blankLineChar)
    {
        SCInternalToken token;

        // An empty comment writes nothing, not even the prefix.
        if(m_list.size() == 0)
            return;

        // Print line at start
        writer.print(linePrePend);

        // Tokens are trimmed and printed back to back with no space added, so add("a").add("b")
        // prints "ab" unless a wrap falls between them.
        for(int i = 0; i < m_list.size(); i++)
        {
            token = (SCInternalToken)m_list.get(i);

            if(token.isNewLine)
            {
                // A break marker ends the current line and then writes a line holding only the
                // prefix, giving a visible blank line inside the comment.
                if(!writer.isLineBlank())
                    writer.println();
                writer.print(linePrePend).println(blankLineChar);
            }
            else
            {
                // The wrap test uses the trimmed text. A token wider than a whole line is still
                // printed, just starting on a new line.
                if(writer.willExceedLine(token.token.toString().trim()))
                {
                    if(writer.isLineBlank())
                        writer.print(linePrePend);
                    else
                    {
                        writer.println();
                        writer.print(linePrePend);
                    }
                }

                // The prefix goes on any line that is still blank, such as the one after a break
                // marker. The check stops a wrapped line from getting it twice.
                if(writer.isLineBlank())
                    writer.print(linePrePend);
                writer.print(token.token.toString().trim());
            }
        }

        if(!writer.isLineBlank())
            writer.println();
    }

    /**
     * A break marker carries a null token, so isNewLine must be checked before token is used.
     */
    class SCInternalToken
    {
        final boolean isNewLine;
        final SourceToken token;

        SCInternalToken()
        {
            isNewLine = true;
            token = null;
        }

        SCInternalToken(SourceToken token)
        {
            isNewLine = false;
            this.token = token;
        }
    }
}
