/*
 * Identifiers for licensing messages, each an IString that pairs the core facility with a fixed
 * key.
 */
package landavio;

public interface CoreMessages {
    public final static IString NOT_LICENSED = new IString(CoreFacility.FACILITY, "NOT_LICENSED");
    public final static IString LICENSED_EXPIRED= new IString(CoreFacility.FACILITY, "LICENSE_EXPIRED");
    public final static IString LICENSED_UNITS_EXCEEDED= new IString(CoreFacility.FACILITY, "LICENSED_UNITS_EXCEEDED");

}
