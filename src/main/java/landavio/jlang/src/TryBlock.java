/*
 * Supplies a lone "try" token as the block's pre-block code.
 */
package landavio.jlang.src;

public class TryBlock extends SourceCodeBlock
{
  public SourceTokenCollection getPreBlockCode() {
    return new SourceTokenCollection("try");
  }
}
