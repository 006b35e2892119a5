package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class SigRErrorReader implements XMLSerializableReader
  {
    public Object fromXML( XMLElement container)
      throws XMLSerializationException
      {
      // Uses the package-private XML constructor, so this reader must stay in landavio.roep.
      return new SigRError( container );
      }

    /**
     * Produces a SigRError[] so that casting the result to SigRError[] works.
     */
    public Object[] createArray(int length)
      {return new SigRError[length];}
  }
