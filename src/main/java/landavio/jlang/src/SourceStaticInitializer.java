/*
 * Supplies a lone "static" token as the block's pre-block code.
 */
package landavio.jlang.src;

public class SourceStaticInitializer extends SourceCodeBlock
{
  public SourceTokenCollection getPreBlockCode() {
    return new SourceTokenCollection("static");
  }
}
