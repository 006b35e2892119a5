package landavio.jlang;

/**
 * Marker for the classes that write or model Java source by its keywords.
 * @see landavio.roep.roepc.JavaTokens
 */
public interface JavaKeywords {}
