package landavio.jlang.src;

/**
 * interface for generating regions of Java source code.  Regions in 
 * Java source code have no indentation when they are being written out.
 * It is up to the parent region to specify the indentation.
 */
public interface SourceRegion
{
  /**
   * writes this region to the given writer.
   */
  public void writeTo(SourceWriter writer);
}
