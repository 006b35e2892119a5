package landavio.jlang.src;

/**
 * interface for strings, variables, or other things that can be represented
 * with a simple string value.
 */
public abstract class SourceToken
{
  protected abstract String tokenAsString();
  
  /**
   * A null token string prints as "", so toString never returns null.
   */
  public String toString() {
    return tokenAsString() == null? "" : tokenAsString();
  }
}
