package landavio.stamr.common;

import landavio.fast.NameAssertion;

/**
 * An internal interface to allow pulling an assertion out of
 * an object.
 */
public interface GetAssertion {
    /**
     * Lets callers pull a NameAssertion from an object without knowing its type.
     */
    NameAssertion getAssertion();
}
