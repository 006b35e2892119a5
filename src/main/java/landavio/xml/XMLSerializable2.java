package landavio.xml;

/**
 * An object that can be serialized to an XMLElement and restored
 * through a named factory.
 *
 */
public interface XMLSerializable2
{
  /**
   * This is the fully scoped name of the Factory object that is to be used
   * to decode the stream.  This factory needs to be mapped for the
   * appropriate classloader in order to resolve a new instance to load values into.
   *
   * @return the fully scoped name of the factory class
   */
  public String getFactoryClassName();

  /**
   * Serialize the data within this element to the XMLElement for serialization.
   *
   * @param parentData this is where to place the serialized data
   */
  public void writeTo(XMLElement parentData);
}
