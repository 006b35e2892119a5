package landavio.jlang.src;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import landavio.jlang.JavaSymbols;

/**
 * <p>This class represents an entire java source file.</p>
 */
public class SourceDocument
    implements SourceRegion, JavaSymbols
{
    private String m_copyrightBanner;
    private SourceComment m_fileComment;
    private SourceClass m_primaryClass;
    /**
     * Written after the primary class, in the order they were added.
     */
    private ArrayList m_pkgPrivateClasses;

    public SourceDocument()
    {
        this(null, null, null);
    }

    public SourceDocument(String copyrightBanner, 
                          SourceComment fileComment, 
                          SourceClass primaryClass)
    {
        m_pkgPrivateClasses = new ArrayList();

        m_copyrightBanner = copyrightBanner;
        m_fileComment = fileComment;
        m_primaryClass = primaryClass;
    }

    /**
     * <p>Sets the copyright banner and will output it at top of the file in a
     * comment and then throw some
     * lines.</p>
     */
    public void setCopyrightBanner(String copyrightBanner)
    {
        m_copyrightBanner = copyrightBanner;
    }

    /**
     * Returns the copyright banner, as set with setCopyrightBanner.
     * @see #setCopyrightBanner(String)
     */
    public String getCopyrightBanner()
    {
        return m_copyrightBanner;
    }

    /**
     * <p>Sets the file doc comment for this source file.</p>
     *
     * @see #getFileComment()
     */
    public void setFileComment(SourceComment fileComment)
    {
        m_fileComment = fileComment;
    }

    /**
     * Returns the file doc comment.
     *
     * @see #setFileComment(SourceComment)
     */
    public SourceComment getFileComment()
    {
        return m_fileComment;
    }

    /**
     * Sets the public class declared inside this file.
     */
    public void setPrimaryClass(SourceClass primaryClass)
    {
        m_primaryClass = primaryClass;
    }

    /**
     * <p>Returns the public class declared inside this file.</p>
     *
     * @see #setPrimaryClass(SourceClass)
     */
    public SourceClass getPrimaryClass()
    {
        return m_primaryClass;
    }

    /**
     * Adds a package private class to this source file.
     */
    public void addPkgPrivateClass(SourceClass pkgPrivateClass)
    {
        m_pkgPrivateClasses.add(pkgPrivateClass);
    }

    /**
     * <p>Writes this source document to a file.</p>
     *
     * <p>Write errors are rethrown after closing the stream.</p>
     */
    public void toFile(File file) throws IOException
    {
        FileOutputStream fos;

        fos = null;
        // If opening the file fails, fos is still null; the catch on Exception covers the close
        // attempt in that case too.
        try
        {
            fos = new FileOutputStream(file);
            toStream(fos);

            fos.flush();
            fos.close();
        }
        catch(IOException ex)
        {
            // The IOException is rethrown after the close attempt, as the doc comment says.
            try { fos.close(); } catch(Exception ignore) { }
            throw ex;
        }
    }

    /**
     * Writes this source document to the specified stream without closing it.
     */
    public void toStream(OutputStream stream) throws IOException
    {
        OutputStreamSourceWriter writer;

        writer = new OutputStreamSourceWriter(stream, 2, 78);
        writeTo(writer);
        // Flushing pushes the writer's buffered text into the stream; the stream itself stays open
        // for the caller.
        writer.flush();
    }

    /**
     * @see landavio.jlang.src.SourceRegion#writeTo(SourceWriter)
     */
    public void writeTo(SourceWriter writer)
    {
        String pkg;
        SourceClass[] otherClasses;

        if(getCopyrightBanner() != null &&
           !"".equals(getCopyrightBanner()))
        {
            if(!getCopyrightBanner().startsWith("/*"))
                writer.print("/* ");
            writer.print(getCopyrightBanner());
            if(!getCopyrightBanner().endsWith("*/"))
                writer.println(" */");

            writer.println();
        }

        if(getFileComment() != null)
        {
            getFileComment().writeAsJDoc(writer);
            writer.println();
        }

        // A primary class with an MClass is required. A null or empty package name means no
        // package statement is written.
        pkg = getPrimaryClass().getMClass().getPackageName();

        if(pkg != null &&
           !"".equals(pkg))
        {
            writer.print("package");
            writer.print(" ");
            writer.print(pkg);
            writer.print(";");
            writer.println();
        }

        // A blank line always separates the preamble from the class.
        writer.println();

        getPrimaryClass().writeTo(writer);

        otherClasses = (SourceClass[])m_pkgPrivateClasses.toArray(new SourceClass[m_pkgPrivateClasses.size()]);

        if(otherClasses != null &&
           otherClasses.length > 0)
        {
            writer.println();

            // Each extra class is preceded by two blank lines and a separator comment line.
            for(int i = 0; i < otherClasses.length; i++)
            {
                writer.println();
                writer.println();
                writer.print("//-- Class Separator --");
                writer.println();

                otherClasses[i].writeTo(writer);
            }
        }
    }
}
