/*
 * Facility name shared by several core errors and by the core message identifiers.
 */
package landavio;

public interface CoreFacility {
    public final static String FACILITY = "core";
}
