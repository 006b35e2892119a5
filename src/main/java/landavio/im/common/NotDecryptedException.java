/*
 * Checked exception for a packet body that could not be decrypted, with a message and optional
 * cause.
 */
package landavio.im.common;

/**
 * An invalid crypto operation exception.
 */
public class NotDecryptedException extends Exception
{
  public NotDecryptedException(String message)
  {
    super(message);
  }

  /**
   * IMPacket.decrypt uses this form to keep the exception thrown by the key lookup.
   */
  public NotDecryptedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
