/*
 * Output target for source regions: prints text and lines, pushes and pops indentation, and
 * reports line fit and blankness.
 */
package landavio.jlang.src;

public interface SourceWriter
{
  public SourceWriter println(String line);
  public SourceWriter println();
  public SourceWriter print(String str);
  public SourceWriter pushIndent();
  public SourceWriter popIndent();
  public SourceWriter printIndent();
  public boolean willExceedLine(final String str);
  public boolean isLineBlank();
}
