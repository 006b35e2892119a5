/*
 * Declares a single accessor for an object's root Element.
 */
package landavio;

public interface Part
{
    Element getRootElement();
}
