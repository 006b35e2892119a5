/*
 * Keeps a duplicate-free, insertion-ordered list of non-null objects in a Vector and returns
 * sorted copies of it, ordered by named properties read reflectively from each element. The sort
 * entry points copy the Vector into an array and pass it to an adjacent-exchange sort or a
 * recursive quicksort. Both read keys through getValueFromField and rank them with the
 * three-argument compare, breaking ties on later fields through the five-argument compare. Getter
 * and field lookups are cached per class in two transient maps rebuilt after deserialisation, and
 * each class's kind of comparison is cached in a serialised map. The Set methods work directly on
 * the Vector, and iterator hands that same Vector to SortableSetIterator.
 */
package landavio.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SortableSet implements Set, Serializable {

    /**
     * Tags stored in m_compareHash to record which comparison branch a class takes; compare tests
     * them with equals.
     */
    private static Integer COMPARABLE = new Integer(0);
    private static Integer STRING = new Integer(1);
    private static Integer DATE = new Integer(2);
    private static Integer NUMBER = new Integer(3); 
    private static Integer OTHER = new Integer(4);

    /**
     * Multipliers applied to comparison results: 1 keeps natural order and -1 reverses it.
     */
    public static int SORT_ASCENDING = 1;
    public static int SORT_DESCENDING = -1;
    private int DEFAULT_SORT = SORT_ASCENDING;

    /**
     * Backing list; add keeps it free of nulls and of elements equal to one already held, and its
     * order is insertion order.
     */
    protected Vector m_contents = null; 
    /**
     * Per-class maps from getter name to Method and from field name to Field; they are transient,
     * so readObject must recreate them because getValueFromField dereferences them without a null
     * check.
     */
    private transient HashMap  m_methodHash = null;
    private transient HashMap  m_fieldHash = null;
    /**
     * Maps each class to its comparison tag; unlike the reflection caches it is serialised with
     * the set.
     */
    private HashMap  m_compareHash = null; 

    public SortableSet() {
	m_contents = new Vector();
	m_methodHash = new HashMap();
	m_fieldHash = new HashMap();
	m_compareHash = new HashMap();
    }

    /**
     * Restores the serialised fields, then gives the transient lookup caches fresh empty maps.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	m_methodHash = new HashMap();
	m_fieldHash = new HashMap();
    }

    /**
     * Copies the given set through add, so nulls are dropped.
     */
    public SortableSet(Set s) {
	this();
	Object objs[] = s.toArray();
	m_contents.ensureCapacity(objs.length);
	for (int i=0; i<objs.length; i++)
	    add(objs[i]);
    }

    /**
     * Takes the map's values, not its keys; values equal to one already added are skipped.
     */
    public SortableSet(Map m) {
	this();
	Collection c = m.values();
	Object objs[] = c.toArray();
	m_contents.ensureCapacity(objs.length);
	for (int i=0; i<objs.length; i++)
	    add(objs[i]);
    }

    public Object[] sort(String field) throws NoSuchFieldException {
	return sort(field, DEFAULT_SORT);
    }

    /**
     * Wraps the single field and order into one-element arrays; an order array of length one
     * applies to every field.
     */
    public Object[] sort(String field, int order) throws NoSuchFieldException {
	if (m_contents.size() == 0)
	    return new Object[0];
	String fields[] = {field};
	int ins[] = {order};
	// small sets use the simple exchange sort, larger ones quicksort
	if (m_contents.size() <= 16)
	    return insertSort(fields, ins);
	return quickSort(fields, ins);
    }

    public Object[] insertSort(String fields[]) throws NoSuchFieldException {
	int ins[] = {DEFAULT_SORT};
	return insertSort(fields, ins);
    }

    /**
     * Repeated adjacent-exchange passes over a copy of the contents: each pair is ranked on
     * fields[0] with ins[0], and a tie is broken by the remaining fields from index 1. n shrinks
     * each pass because the last-ranked remaining element has moved to the end.
     */
    public Object[] insertSort(String fields[], int ins[]) throws NoSuchFieldException {
	if (m_contents.size() == 0)
	    return new Object[0];    
	Object ret[] = new Object[m_contents.size()];
	m_contents.copyInto(ret);
	boolean theoryIsSorted = true;
	Object thisObj = null;
	Object thatObj = null;
	Object thisVal = null;
	Object thatVal = null;	
	String theField = fields[0];
	int n = ret.length;
	// The flag is set whenever a pass swaps a pair, so the loop runs until a pass makes no swap.
	while (theoryIsSorted) {
	    theoryIsSorted = false;
	    for (int i = 0; i < n; i++) {
		// Skips the last index, which has no right neighbour.
		if (i == ret.length - 1)
		    continue;
		thisObj = ret[i];	
		thatObj = ret[i+1];
		thisVal = getValueFromField(thisObj, theField);
		thatVal = getValueFromField(thatObj, theField);
		// Arguments are reversed (right neighbour first), so a negative result means the right
		// element belongs first; with ins[0] = -1 the sign flips and the sort runs descending.
		int comp = compare(thatVal, thisVal, ins[0]);
		if (comp < 0) {
		    theoryIsSorted = true;
		    ret[i] = thatObj;
		    ret[i+1] = thisObj;
		} else if (comp == 0 && fields.length > 1) {
		    // The tie-break compares whole elements from fields[1] onward, using each field's own
		    // order when ins has one entry per field.
		    int subCompare = compare(thatObj, thisObj, fields, ins, 1);
		    if (subCompare >= 0)
			continue;
		    theoryIsSorted = true;
		    ret[i] = thatObj;
		    ret[i+1] = thisObj;
		}	
	    }
	    n--;
	}
	return ret;
    }

    public Object[] quickSort(String fields[]) throws NoSuchFieldException {
	return quickSort(fields, DEFAULT_SORT);
    }

    /**
     * Wraps a single order value so it applies to every field.
     */
    public Object[] quickSort(String fields[], int ins) throws NoSuchFieldException {
	if (m_contents.size() == 0)
	    return new Object[0];
	Object ret[] = new Object[m_contents.size()];
	m_contents.copyInto(ret);
	int asc[] = new int[1];
	asc[0] = ins;
	return quickSort(fields, ret, 0, ret.length - 1, asc);
    }

    public Object[] quickSort(String fields[], int ins[]) throws NoSuchFieldException {
	if (m_contents.size() == 0)
	    return new Object[0];
	Object ret[] = new Object[m_contents.size()];
	m_contents.copyInto(ret);
	return quickSort(fields, ret, 0, ret.length - 1, ins);
    }

    /**
     * Partitions theArray[lowerBound..upperBound] in place around the element at the midpoint,
     * then recurses on the left part up to hi and the right part from lo. The array passed in is
     * changed and also returned.
     */
    public Object[] quickSort(String fields[], Object theArray[], int lowerBound, int upperBound, int ins[]) throws NoSuchFieldException {
	int lo = lowerBound;
	int hi = upperBound;
	Object mid = null;
	Object thisObj = null;
	Object thatObj = null;
	Object thisVal = null;
	Object thatVal = null;	
	String theField = fields[0];

	if (upperBound > lowerBound) {
	    // The pivot is held as the element object, so swaps that move it do not change what is
	    // being compared against.
	    mid = theArray[(lowerBound + upperBound) / 2];
	    while (lo <= hi) {
		thatVal = getValueFromField(mid, theField);
		int comp = 0;
		// Advances lo past elements ranking before the pivot; on equal keys it moves on only when
		// the later fields rank the pivot after the element. Stopping at upperBound keeps lo in
		// range.
		while (lo < upperBound) {
		    comp = compare(thatVal, getValueFromField(theArray[lo], theField), ins[0]);
		    if (comp < 0)
			break;
		    else if (comp == 0 && fields.length > 1) {
			int subCompare = compare(mid, theArray[lo], fields, ins, 1);
			if (subCompare > 0)
			    lo++;
			else break;
		    } else if (comp > 0)
			lo++;
		    else break;
		}
		thisVal = getValueFromField(mid, theField);
		// Mirror scan: moves hi down past elements ranking after the pivot, stopping at
		// lowerBound.
		while (hi > lowerBound) {
		    comp = compare(getValueFromField(theArray[hi], theField), thisVal, ins[0]);
		    if (comp < 0)
			break;
		    else if (comp == 0 && fields.length > 1) {
			int subCompare = compare(theArray[hi], mid, fields, ins, 1);
			if (subCompare > 0)
			    hi--;
			else break;
		    } else if (comp > 0)
			hi--;
		    else break;
		}
		// If the scans have not crossed, the pair is out of place, so it is swapped and both
		// indices step inward; the outer loop ends once lo passes hi.
		if (lo <= hi) {
		    Object t = theArray[lo];
		    theArray[lo] = theArray[hi];
		    theArray[hi] = t;
		    lo++;
		    hi--;
		}
	    }
	    if (lowerBound < hi)
		theArray = quickSort(fields, theArray, lowerBound, hi, ins);
	    if (lo < upperBound)
		theArray = quickSort(fields, theArray, lo, upperBound, ins);
	}
	return theArray;
    }

    public Object[] sort(String fields[]) throws NoSuchFieldException {
	return sort(fields, DEFAULT_SORT);
    }

    public Object[] sort(String fields[], int ins) throws NoSuchFieldException {
	int ins_arr[] = {ins};
	return sort(fields, ins_arr);
    }

    /**
     * Same cut-over as the single-field sort: up to 16 elements use the exchange sort, more use
     * quicksort.
     */
    public Object[] sort(String fields[], int ins[]) throws NoSuchFieldException {
	if (m_contents.size() == 0)
	    return new Object[0];
	if (m_contents.size() <= 16)
	    return insertSort(fields, ins);
	return quickSort(fields, ins);
    }

    /**
     * Exchange sort for mixed element types: classes[j] pairs with fields[j], and each element's
     * key comes from the field of the first class it is assignable to. With classes {Number,
     * Integer}, an Integer matches Number first and uses fields[0]. Always ascending; an element
     * matching no class raises NoSuchFieldException.
     */
    public Object[] sort(String fields[], Class classes[]) throws NoSuchFieldException, ClassCastException {
	if (fields.length != classes.length)
	    throw new NoSuchFieldException("Input arrays are of different lengths");
	if (m_contents.size() == 0)
	    return new Object[0];
	Object ret[] = new Object[m_contents.size()];
	m_contents.copyInto(ret);
	boolean theoryIsSorted = true;
	Object thisObj = null;
	Object thatObj = null;
	Object thisVal = null;
	Object thatVal = null;	
	int n = ret.length;
	while (theoryIsSorted) {
	    theoryIsSorted = false;
	    for (int i = 0; i < n; i++) {
		if (i == ret.length - 1)
		    continue;
		thisObj = ret[i];	
		thatObj = ret[i+1];
		Class thisClass = thisObj.getClass();
		Class thatClass = thatObj.getClass();
		int j = 0;
		// the field to sort by is chosen by the first class the object is assignable to
		for (j = 0; j < classes.length; j++)
		    if (classes[j].isAssignableFrom(thisClass)) {
			thisVal = getValueFromField(thisObj, fields[j]);
			break;
		    }
		// j reaches classes.length only when no class matched.
		if (j == classes.length)
		    throw new NoSuchFieldException("Unable to find assignable class for input parameters");
		for (j = 0; j < classes.length; j++)
		    if (classes[j].isAssignableFrom(thatClass)) {
			thatVal = getValueFromField(thatObj, fields[j]);
			break;
		    }
		if (j == classes.length)
		    throw new NoSuchFieldException("Unable to find assignable class for input parameters");
		if (compare(thatVal, thisVal, DEFAULT_SORT) < 0) {
		    theoryIsSorted = true;
		    ret[i] = thatObj;
		    ret[i+1] = thisObj;
		}
	    }
	    n--;
	}
	return ret;
    }

    /**
     * Like the class-keyed sort, but each class has a row of m fields: column 0 is the primary key
     * and later columns break ties in order. Each element reads the row chosen for its own class;
     * rows must share one length, and sorting is ascending.
     */
    public Object[] sort(String fields[][], Class classes[]) throws NoSuchFieldException, ClassCastException {
	if (fields.length != classes.length)
	    throw new NoSuchFieldException("Input arrays are of different lengths");
	// An empty outer array fails here with an index error before the emptiness check.
	int m = fields[0].length;
	for (int i = 1; i < fields.length; i++)
	    if (fields[i].length != m)
		throw new NoSuchFieldException("Input field subarrays are of different lengths");
	if (m_contents.size() == 0)
	    return new Object[0];
	Object ret[] = new Object[m_contents.size()];
	m_contents.copyInto(ret);
	boolean theoryIsSorted = true;
	Object thisObj = null;
	Object thatObj = null;
	Object thisVal = null;
	Object thatVal = null;	
	int n = ret.length;
	while (theoryIsSorted) {
	    theoryIsSorted = false;
	    for (int i = 0; i < n; i++) {
		if (i == ret.length - 1)
		    continue;
		thisObj = ret[i];	
		thatObj = ret[i+1];
		Class thisClass = thisObj.getClass();
		Class thatClass = thatObj.getClass();
		int j = 0;
		int thisFieldIndex = 0;
		int thatFieldIndex = 0;
		for (j = 0; j < classes.length; j++)
		    if (classes[j].isAssignableFrom(thisClass)) {
			thisVal = getValueFromField(thisObj, fields[j][0]);
			thisFieldIndex = j;
			break;
		    }
		if (j == classes.length)
		    throw new NoSuchFieldException("Unable to find assignable class for input parameters");
		for (j = 0; j < classes.length; j++)
		    if (classes[j].isAssignableFrom(thatClass)) {
			thatVal = getValueFromField(thatObj, fields[j][0]);
			thatFieldIndex = j;
			break;
		    }
		if (j == classes.length)
		    throw new NoSuchFieldException("Unable to find assignable class for input parameters");
		int theCompare = compare(thatVal, thisVal, DEFAULT_SORT);
		if (theCompare < 0) {
		    theoryIsSorted = true;
		    ret[i] = thatObj;
		    ret[i+1] = thisObj;
		} else if (theCompare == 0) {
		    // break ties on the following fields while they stay equal
		    boolean allEqual = true;
		    // Each step clears allEqual and restores it only on an equal pair, so the loop stops
		    // at the first differing column and swaps if it ranks the right element first.
		    // Example: rows {lastName, firstName} with equal last names compare first names.
		    for (int index = 1; allEqual && index < m; index++) {
			allEqual = false;
			thisVal = getValueFromField(thisObj, fields[thisFieldIndex][index]);
			thatVal = getValueFromField(thatObj, fields[thatFieldIndex][index]);
			int comp2 = compare(thatVal, thisVal, DEFAULT_SORT);
			if (comp2 < 0) {
			    ret[i] = thatObj;
			    ret[i+1] = thisObj;
			    theoryIsSorted = true;
			} else if (comp2 == 0)
			    allEqual = true;
		    }
		}
	    }
	    n--;
	}
	return ret;
    }

    /**
     * Reads a value through a public getter named after the field,
     * falling back to a public field of that name.
     */
    public Object getValueFromField(Object o, String theName) throws NoSuchFieldException {
	// A null object or a null or empty name is reported as a missing field; the five-argument
	// compare catches this and returns 0.
	if (o == null)
	    throw new NoSuchFieldException("Object is null");
	if (theName == null)
	    throw new NoSuchFieldException("Field name is null");
	if (theName.length() == 0)
	    throw new NoSuchFieldException("Field name has length 0");
	String theFieldName = "get";
	HashMap methods = (HashMap)m_methodHash.get(o.getClass());
	if (methods == null) {
	    methods = new HashMap();
	    m_methodHash.put(o.getClass(), methods);
	}
	try {
	    // Builds the getter name by capitalising the first letter and prefixing get, so "price"
	    // becomes "getPrice"; the rest of the name is kept as given.
	    char chars[] = theName.toCharArray();
	    char newChars[] = new char[chars.length + 3];
	    newChars[0] = 'g';
	    newChars[1] = 'e';
	    newChars[2] = 't';
	    newChars[3] = Character.toUpperCase(chars[0]);
	    for (int i = 1; i < chars.length; i++)
		newChars[i + 3] = chars[i];
	    theFieldName = new String(newChars);
	    Method m = (Method) methods.get(theFieldName);
	    if (m == null) {
		// Only public no-argument methods are found; a missing getter, or one that throws when
		// invoked, falls into the catch below, which tries a public field instead.
		m = o.getClass().getMethod(theFieldName, null);
		methods.put(theFieldName, m);
	    }
	    return m.invoke(o, null);
	} catch (Exception e) {
	    HashMap fields = (HashMap)m_fieldHash.get(o.getClass());
	    if (fields == null) {
		fields = new HashMap();
		m_fieldHash.put(o.getClass(), fields);
	    }
	    try {
		Field f = (Field) fields.get(theName);
		if (f == null) {
		    // Successful lookups are cached per class; failed ones are not, so a missing name
		    // repeats the reflective search on each call.
		    f = o.getClass().getField(theName);
		    fields.put(theName, f);
		}
		return f.get(o);
	    } catch (Exception e2) {
		throw new NoSuchFieldException("Field " + theName + " not found on object " + o.getClass().getName()
					       + " and no accessor found matching signature " + theFieldName + "().");
	    }
	}
    }

    /**
     * Compares two elements field by field from index start, returning the first non-zero result
     * times that field's order, or times order[0] when order has one entry. Returns 0 on null
     * elements, inconsistent arguments, start outside fields, or any failed lookup. Example:
     * fields {a, b}, order {1, -1}, start 1, b values 3 and 7 give -1, times -1 is 1.
     */
    public int compare(Object thisVal, Object thatVal, String fields[], int order[], int start) {
	try {
	    if (thisVal == null || thatVal == null || fields == null || order == null 
		|| (order.length != 1 && order.length != fields.length) || start < 0 || start >= fields.length)
		return 0;
	    Object v1 = null;
	    Object v2 = null;
	    for (int i = start; i < fields.length; i++) {
		v1 = getValueFromField(thisVal, fields[i]);
		v2 = getValueFromField(thatVal, fields[i]);
		// Values are ranked in natural order here; the direction comes afterwards from order.
		int comp = compare(v1, v2, DEFAULT_SORT);
		if (comp != 0) {
		    int moo = 1;
		    if (order.length > i) {
			moo *= order[i];
			return comp * moo;
		    } else {
			moo *= order[0];
			return comp * moo;
		    }
		}
	    }
	    return 0;	
	} catch (Exception e) {
	    return 0;
	}	
    }

    /**
     * Ranks two values and multiplies by constraint, so callers get ascending or descending
     * results. Nulls and values whose classes are not assignable either way compare as 0, so an
     * Integer and a Double count as equal. The branch is chosen from the first value's class and
     * cached, and any exception yields 0.
     */
    public int compare(Object thisObj, Object thatObj, int constraint) {
	try {
	    if (thisObj == null || thatObj == null)
		return 0;      		   
	    Class thisType = thisObj.getClass();
	    Class thatType = thatObj.getClass();
	    if (!thisType.isAssignableFrom(thatType) && !thatType.isAssignableFrom(thisType))
		return 0;
	    Class mooClass, struntClass, sackOfClass, zooClass;
	    // the kind of comparison is cached per class
	    Integer quackClass = (Integer) m_compareHash.get(thisType);
	    if (quackClass == null) {
		mooClass = Class.forName("com.sun.java.util.collections.Comparable");
		struntClass = Class.forName("java.lang.String");
		sackOfClass = Class.forName("java.util.Date");
		zooClass = Class.forName("java.lang.Number");
		if (mooClass.isAssignableFrom(thisType)) {
		    m_compareHash.put(thisType, COMPARABLE);
		    quackClass = COMPARABLE;
		} else if (struntClass.isAssignableFrom(thisType)) {
		    m_compareHash.put(thisType, STRING);
		    quackClass = STRING;
		} else if (sackOfClass.isAssignableFrom(thisType)) {
		    m_compareHash.put(thisType, DATE);
		    quackClass = DATE;
		} else if (zooClass.isAssignableFrom(thisType)) {
		    m_compareHash.put(thisType, NUMBER);
		    quackClass = NUMBER;
		} else {
		    m_compareHash.put(thisType, OTHER);
		    quackClass = OTHER;
		}
	    }
	    if (quackClass.equals(COMPARABLE)) {
		Comparable o1 = (Comparable) thisObj;
		Comparable o2 = (Comparable) thatObj;
		return o1.compareTo(o2) * constraint;
	    } else if (quackClass.equals(STRING)) {
		String s1 = (String) thisObj;
		String s2 = (String) thatObj;
		return s1.compareTo(s2) * constraint;
	    } else if (quackClass.equals(DATE)) {
		Date d1 = (Date) thisObj;
		Date d2 = (Date) thatObj;
		if (d1.equals(d2))
		    return 0;	
		// Example: an earlier d1 with constraint 1 gives -1; with constraint -1 it gives 1.
		return (d1.before(d2)) ? -1 * constraint : 1 * constraint; 
	    } else if (quackClass.equals(NUMBER)) {
		Number n1 = (Number) thisObj;
		Number n2 = (Number) thatObj;
		double d1 = n1.doubleValue();
		double d2 = n2.doubleValue();
		if (d1 == d2)
		    return 0;
		return (d1 < d2) ? -1 * constraint : 1 * constraint;
	    } else {
		// Values of no recognised kind are ordered by hash code.
		int i1 = thisObj.hashCode();
		int i2 = thatObj.hashCode();
		if (i1 == i2)
		    return 0;
		return (i1 < i2) ? -1 * constraint : 1 * constraint;
	    }
	} catch (Exception e) {
	    return 0;
	}
    }

    /**
     * Rejects null and any object equal to one already held, returning false; contains scans the
     * Vector, so each add is linear in the size.
     */
    public boolean add(Object o) {
	if (o == null)
	    return false;
	if (m_contents.contains(o))
	    return false;
	m_contents.addElement(o);
	return true;
    }

    public boolean addAll(Collection c) {
	if (c == null)
	    return false;
	Object[] objs = c.toArray();
	if (objs == null)
	    return false;
	boolean ret = false;
	for (int i=0; i<objs.length; i++)
	    ret = add(objs[i]) || ret;
	return ret;
    }

    public void clear() {
	// Replaces the Vector rather than emptying it, so an iterator made earlier keeps walking the
	// old contents.
	m_contents = new Vector();
    }

    public boolean contains(Object o) {
	if (o == null)
	    return false;
	return m_contents.contains(o);
    }

    public boolean containsAll(Collection c) {
	if (c == null)
	    return false;
	Object objs[] = c.toArray();
	if (objs == null)
	    return false;
	for (int i=0; i<objs.length; i++)
	    if (!contains(objs[i]))
		return false;
	return true;
    }

    public boolean equals(Object o) {
	if (o == null)
	    return false;
	if (!(o instanceof SortableSet))
	    return false;
	SortableSet s = (SortableSet) o;
	// Equal sizes plus every element of the other being held here means the same elements, since
	// add keeps both free of duplicates.
	if (s.size() != size())
	    return false;
	Object objs[] = s.toArray();
	for (int i=0; i<objs.length; i++)
	    if (!m_contents.contains(objs[i]))
		return false;
	return true;
    }

    public int hashCode() {
	// Sum of element hash codes, so order does not affect it and sets equal under equals hash
	// alike.
	int hash = 0;
	for (int i=0; i<m_contents.size(); i++)
	    hash += m_contents.elementAt(i).hashCode();
	return hash;
    }

    public boolean isEmpty() {
	return (m_contents.size() == 0);
    }
    
    public Iterator iterator() {
	// The iterator gets the live Vector, so its remove changes this set.
	return new SortableSetIterator(m_contents);
    }

    public boolean remove(Object o) {
	return m_contents.removeElement(o);
    }

    public boolean removeAll(Collection c) {
	if (c == null)
	    return false;
	Object objs[] = c.toArray();
	if (objs == null)
	    return false;
	boolean ret = false;
	for (int i=0; i<objs.length; i++)
	    ret = remove(objs[i]) || ret;
	return ret;
    }

    public boolean retainAll(Collection c) {
	if (c == null)
	    return false;
	boolean ret = false;
	// Decrements i after a removal because later elements shift down one place.
	for (int i=0; i<m_contents.size(); i++)
	    if (!c.contains(m_contents.elementAt(i))) {
		m_contents.removeElementAt(i);
		i--;
		ret = true;
	    }
	return ret;
    }

    public int size() {
	return m_contents.size();
    }

    public Object[] toArray() {
	Object ret[] = new Object[size()];
	m_contents.copyInto(ret);
	return ret;
    }

    /**
     * Fills the given array if it is large enough, else a new one of the same component type; a
     * longer array gets null just after the last element.
     */
    public Object[] toArray(Object[] a) {
	if (a == null)
	    return toArray();
	Class c = a.getClass().getComponentType();
	int s = size();
	if (a.length < s)
	    a = (Object[]) Array.newInstance(c, s);
	for (int i=0; i<s; i++)
	    a[i] = m_contents.elementAt(i);
	if (a.length > s)
	    a[s] = null;
	return a;
    }

    public String toString() {
	return getClass().getName() + ": size " + size();
    }


}
