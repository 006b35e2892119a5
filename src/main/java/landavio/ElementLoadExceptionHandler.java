package landavio;

/**
 * Handler principal for BadElementException
 * handling that might occur during loading
 * Elements from their config files.
 */
public interface ElementLoadExceptionHandler {

  /**
   * This allows for handling failure of a single Element to set
   * up its values from the config file.
   * @param ex the exception raised while loading
   */
  public void handleLoadException(BadElementException ex);
}
