/*
 * Marker type for remote-callable objects, adding no members to AnchoredObject.
 */
package landavio.roep;

import landavio.AnchoredObject;

public interface SigRemote extends AnchoredObject {}
