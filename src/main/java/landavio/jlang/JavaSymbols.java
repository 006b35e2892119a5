package landavio.jlang;

/**
 * Marker for the classes that write Java source by its symbols.
 */
public interface JavaSymbols {}
