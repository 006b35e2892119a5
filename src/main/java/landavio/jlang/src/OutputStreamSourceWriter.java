package landavio.jlang.src;

import java.io.OutputStream;

/** Generic source writer implementation that handles pretty printing and basic
  *   indenting of tokens to a stream
  */
public class OutputStreamSourceWriter 
  implements SourceWriter
{

  ////////////
  // FIELDS //
  ////////////

  /** Used to indicate the character(s) chosen for line delimitation
    */
  private static byte[] NEW_LINE_BYTES = System.getProperty("line.separator", "\r\n").getBytes();


  /** True if we are at a newline (begin a writable line)
    */
  private boolean m_atNewLine;


  /** The current length of the writer's line
    */
  private int m_currentLineLength;


  /** The maximum length of a line
    */
  private int m_maxLineLength;


  /** Items containing tabs
    */
  private byte[][] m_tabs;


  /** Tab index
    */
  private int m_currentTab;


  /** The stream to write to
    */
  private OutputStream m_out;


  //////////////////  
  // CONSTRUCTORS //
  ////////////////// 
 
  /** Creates a writer of the given tab size and maximum line length that
    *   writes to the given stream.
    */
  public OutputStreamSourceWriter(OutputStream out, int tabSz, int maxLineLength)
  {
    // Cache the max line
    m_maxLineLength = maxLineLength;
    
    // Cache the tabs
    m_tabs = new byte[64][];
    // Builds one indent unit of tabSz spaces. A tabSz of 0 gives empty indents at every depth.
    String sampleTab = "";
    for (int i = 0; i < tabSz; i++)
    {
      sampleTab += " ";
    }    // End building our template

    // Now build all of our tabs and cache them
    String tab = "";
    // Level i holds i units; for example, tabSz 4 gives 0, 4, 8 up to 252 spaces. The indent depth
    // must stay within 0..63 or indexing throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < 64; i++)
    {
      m_tabs[i] = tab.getBytes();
      tab += sampleTab;
    }  // End building the tabs

    // Now prep our output stream
    m_out = out;

    // Start at a newline
    m_atNewLine = true;

    // Start at 0
    m_currentLineLength = 0;
  }

  /////////////////////////
  // INTERFACE SOURCEWRITER
  /////////////////////////
  
  /** @see SourceWriter#println
    */
  public SourceWriter println(String text)
  {
    print(text);
    println();
    return this;
  }


  /** @see SourceWriter#println
    */
  public SourceWriter println()
  {
    try
    {
      // Resets the line state, so the next print writes the indent again.
      m_out.write(NEW_LINE_BYTES);
      m_atNewLine = true;
      m_currentLineLength = 0;
      return this;
    }
    catch (Exception ex)
    {
      // Wrapped as unchecked so the chained SourceWriter methods need no throws clause.
      throw new RuntimeException(ex);
    }
  }


  /** @see SourceWriter#print
    */
  public SourceWriter print(String text)
  {
    print(text.getBytes());
    return this;
  }


  /** Workhorse print method
    */
  private void print(byte[] bytes)
  {
    try
    {
      // The indent is written on the first print of a line. A line ended by println alone carries
      // no spaces, and pushIndent or popIndent just before printing still takes effect.
      prepareLineForWriting();
      m_out.write(bytes);
      m_currentLineLength += bytes.length;
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }


  /** Helper used to make sure we are at a sane place to write
    */
  private void prepareLineForWriting()
  {
    try
    {
      if (m_atNewLine)
      {
        // The indent counts toward the line length that willExceedLine checks.
        m_out.write(m_tabs[m_currentTab]);
        m_atNewLine = false;
        m_currentLineLength += m_tabs[m_currentTab].length;
      }
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }


  /** @see SourceWriter#pushIndent
    */
  public SourceWriter pushIndent()
  {
    // Takes effect at the next line start. A line already begun keeps its indent.
    m_currentTab++;
    return this;
  }


  /** @see SourceWriter#popIndent
    */
  public SourceWriter popIndent()
  {
    m_currentTab--;
    return this;
  }
  

  /** @see SourceWriter#printIndent
    */
  public SourceWriter printIndent()
  {
    prepareLineForWriting();
    // Adds one unit beyond the current depth, after writing the pending indent if the line was
    // blank.
    print(m_tabs[1]);
    return this;
  }
  

  /** @see SourceWriter#willExceedLine
    */
  public boolean willExceedLine(String text)
  {
    // Lengths are in bytes of the default encoding. Example: with max 80 and 76 used, "abcde"
    // gives 81 > 80, which is true; reaching exactly 80 is false. A pending indent on a blank line
    // is not counted.
    int len = text.getBytes().length;
    return ((len + m_currentLineLength) > m_maxLineLength);
  }
  

  /** @see SourceWriter#isLineBlank
    */
  public boolean isLineBlank()
  {
    // Stays true until the first print or printIndent after a println.
    return m_atNewLine;
  }


  /** @see SourceWriter#flush
    */
  public void flush()
  {
    try
    {
      m_out.flush();
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }
  }
}
