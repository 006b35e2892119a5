package landavio.sigobj;

/**
 * Thrown when a class receives serialized information for a class of a version later than the class of this version.
 */
public class FutureVersionDataException extends SigSerializationException {
    /**
     * Constructor
     *
     * @param ourVersion our version of the class
     * @param dataVersion the verision of the class actually serialized in
     */
    public FutureVersionDataException(String className,
                                      int ourVersion,
                                      int dataVersion) {
        // Both versions go into the message, for example version 2 of the class reading data
        // written as version 3.
        super("Class "+
              className+
              " of version "+
              ourVersion+
              " deserialized data for a future version ("+
              dataVersion+
              ") of the same"+
              " class.  Please upgrade the code base, as old version cannot read "+
              "future version data");    
    }
}
