package landavio.jlang.src;

import java.util.ArrayList;

/**
 * Holds regions, each tagged with the block's indent level when it was added; writeTo replays
 * those levels relative to the writer's own indent.
 */
public class SourceBlock
    implements SourceRegion
{
    private ArrayList m_list;
    /**
     * Relative level given to the next added region; it can go negative, since popIndent does not
     * check.
     */
    private int m_currentIndent;

    public SourceBlock()
    {
        m_list = new ArrayList();
    }

    /**
     * <p>Adds a SourceLine with the specified string for the content using the
     * current block indentation level.</p>
     *
     * <p>If you need textual tokens with different indentation levels use the 
     * add(SourceRegion) call below.</p>
     *
     * @see #add(SourceRegion)
     */
    public SourceBlock add(String aLine)
    {
        add(new SourceLine(aLine));

        return this;
    }

    /**
     * <p>Adds the specified SourceRegion to the list at the current indentation
     * level.  The indentation level can be changed using SourceBlock.pushIndent()
     * and SourceBlock.popIndent().</p>
     *
     * <p>This is best used for little blocks goose steps with
     * SourceTokenCollection, but this can be used to generate code blocks.</p>
     *
     * @see #pushIndent()
     * @see #popIndent()
     */
    public SourceBlock add(SourceRegion region)
    {
        m_list.add(new SRWithIndent(m_currentIndent, region));

        return this;
    }

    /**
     * Increases the indentation level of this block.
     */
    public SourceBlock pushIndent()
    {
        m_currentIndent++;

        return this;
    }

    /**
     * <p>Decreases the indentation level of this block.</p>
     *
     * <p>This call doesn't care if you try to <em>go to the left</em> more than
     * you came <em>to the right</em>.</p>
     *
     * <p>Just so you know: you'll get negative indentation and weird output, but
     * nothing less than that.</p>
     */
    public SourceBlock popIndent()
    {
        m_currentIndent--;

        return this;
    }

    /**
     * @see landavio.jlang.src.SourceRegion#writeTo(SourceWriter)
     */
    public void writeTo(SourceWriter writer)
    {
        SRWithIndent regionWithIndent;
        int currentIndent;

        // Net number of pushes applied to the writer so far, so they can all be undone at the end.
        currentIndent = 0;

        for(int i = 0; i < m_list.size(); i++)
        {
            regionWithIndent = (SRWithIndent)m_list.get(i);

            // Steps the writer one level at a time, e.g. from 0 to a region at 2 is two pushes,
            // and from 2 to -1 is three pops.
            while(currentIndent != regionWithIndent.indent)
            {
                if(currentIndent > regionWithIndent.indent)
                {
                    writer.popIndent();
                    currentIndent--;
                }
                else
                {
                    writer.pushIndent();
                    currentIndent++;
                }
            }

            regionWithIndent.region.writeTo(writer);
        }

        // Undoes every net push or pop, leaving the writer's indent as it was before the block.
        while(currentIndent != 0)
        {
            if(currentIndent > 0)
            {
                writer.popIndent();
                currentIndent--;
            }
            else
            {
                writer.pushIndent();
                currentIndent++;
            }
        }
        
        // The block always ends on a fresh line, so following output does not join its last line.
        if(!writer.isLineBlank())
            writer.println();
    }

    class SRWithIndent
    {
        final int indent;
        final SourceRegion region;

        SRWithIndent(int indent, SourceRegion region)
        {
            this.indent = indent;
            this.region = region;
        }
    }
}
