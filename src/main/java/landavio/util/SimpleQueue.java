package landavio.util;

/**
 * A simple data structure for holding non-primitive membered queues.
 */
public class SimpleQueue {
    /**
     * Circular buffer: elements run from _tail up to _head and wrap at the array end. Because
     * _head == _tail means empty, one slot always stays free, and the array is grown before that
     * slot would be filled.
     */
    private Object[] _members=null;
    private int _head=0;
    private int _tail=0;

    /**
     * Create a SimpleQueue object with a default capacity of 20
     */
    public SimpleQueue() {
        this(20);
    }

    /**
     * Create a SimpleQueue object.
     *
     * @param init the initial number of members to store
     */
    public SimpleQueue(int init) {
        _members=new Object[init];
    }

    /**
     * Add an element to the head of the queue.
     *
     * @param obj The element to add
     */
    public void push(Object obj) {
        checkCapacity(true);
        // Growth happens before the write, so storing here cannot make _head meet _tail.
        _members[_head++]=obj;
        _head=(_head == _members.length) ? 0 : _head;
    }

    /**
     * Remove and return the first member of the queue.
     */
    public Object pop() {
        // A null return means either an empty queue or a stored null; isEmpty tells them apart.
        if(size() == 0)
            return null;

        checkCapacity(false);
        Object ret = _members[_tail];
        // Clearing the slot releases the reference and leaves peek returning null on an empty
        // queue.
        _members[_tail] = null;
        _tail++;
        _tail=(_tail == _members.length) ? 0 : _tail;
        return ret;
    }

    /**
     * Return the first member of the queue.
     */
    public Object peek() {
        return _members[_tail];
    }

    /**
     * Check if the queue is empty.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Determine the size of the Queue (how many items are stored within it).
     *
     * @return int the size of the queue
     */
    public int size() {
        // Wrapped example: length 8, _tail 6, _head 2 gives (8 - 6) + 2 = 4 elements.
        return (_head > _tail) ?
            (_head - _tail) : ( _head == _tail)
            ?    0
            :    (_members.length - _tail) + _head;
    }

    /*
     * Worker function to check whether the size of the members array needs
     * to be increased and to do so if warranted.
     *
     * @param increase boolean, true if the array should be increased in size.
     */
    private void checkCapacity(boolean increase) {
        if(_head == _tail) return;

        if(increase) {
            if(_head > _tail) {
                // With _tail at 0 the elements are already in order, so a straight copy keeps
                // every index valid.
                if(_head == (_members.length - 1) && _tail == 0) {
                    int newLen=newCapacity(_members.length);
                    Object[] newMembers=new Object[newLen];
                    System.arraycopy(_members, 0, newMembers, 0, _members.length);
                    _members=newMembers;
                }
                return;
            }

            if((_head + 1) == _tail) {
                int newLen=newCapacity(_members.length);
                Object[] newMembers=new Object[newLen];

                // Unwraps into the new array. For length 4, _tail 2, _head 1, the elements at 2,
                // 3, 0 move to 0, 1, 2 and _head becomes 3.
                System.arraycopy(_members, _tail, newMembers, 0, _members.length - _tail);
                System.arraycopy(_members, 0, newMembers, _members.length - _tail, _head);
                _head=(_head+_members.length) - _tail;
                _tail=0;
                _members=newMembers;
            }
        }
    }

    /**
     * Worker method to determine the new size of the queue.
     *
     * @param old the old queue size
     */
    private int newCapacity(int old) {
        return old * 2;
    }
}
