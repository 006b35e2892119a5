package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class RemoteRefReader implements XMLSerializableReader
  {
    public Object fromXML( XMLElement container)
      throws XMLSerializationException
      {
      // Uses the package-private XML constructor, so this reader must stay in landavio.roep.
      return new RemoteRef( container );
      }

    /**
     * Produces a RemoteRef[] rather than an Object[], so casting the result to RemoteRef[] works.
     */
    public Object[] createArray(int length)
      {return new RemoteRef[length];}
  }
