package landavio.util;

import java.util.Comparator;

/**
 * Orders objects by hashCode, ascending, as FileBackedWordSet searches its index and pages.
 * Objects with the same hash compare equal. Using < and > rather than a subtraction keeps
 * the comparison from overflowing.
 */
public class HashComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        return o1.hashCode()<o2.hashCode() ? -1 : (o1.hashCode()>o2.hashCode() ? 1 : 0);
    }
}
