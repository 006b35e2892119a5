/*
 * Exception subtype of StoreCorruptException that only passes its reason upward.
 */
package landavio.store;

public class QueryProcessingException extends StoreCorruptException {
	public QueryProcessingException( String reason ) {
		super( reason );
	}
}
