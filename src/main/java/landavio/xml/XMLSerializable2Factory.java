package landavio.xml;

/**
 * Restores XMLSerializable2 instances from their serialized XML form.
 *
 */
public interface XMLSerializable2Factory
{
  /** given an XMLElement that represents the serialized state of an
   * object and a ClassLoader, return an instance that matches the
   * serialized form.
   *
   * @param serRepresentation the serialized data to restore
   * @param loader the ClassLoader instance to use
   * @exception XMLSerializationException if the serialized data cannot be restored
   *  for some datastructural reason (usually missing element data).
   */
  public XMLSerializable2 restore(XMLElement serRepresentation, ClassLoader loader)
    throws XMLSerializationException;
}
