package se.obvonia.util;

/**
 * Thread-safe ring buffer.
 */
public class RingBuffer<E> {
    
    /**
     * A negative first means not full, and array.length + first is the count. For capacity 3,
     * first goes -3, -2, -1, 0 as slots 0 to 2 fill.
     */
    protected Object[] array;
    /**
     * Once full, first is the index of the oldest element and the next slot to overwrite.
     */
    protected int first;
    
    /**
     * Creates a new ring buffer with the specified capacity.
     * Capacity must be 1 or larger.
     */
    public RingBuffer(int capacity) {
        array = new Object[capacity];
        // Capacity 0 leaves first at 0, so the first add() throws. A negative capacity throws
        // here.
        first = -capacity;
    }
    
    /**
     * Adds an element to the ring buffer. If capacity of the buffer
     * is reached the first element inserted will be lost.
     */
    public synchronized void add(E element) {
        final Object[] array = this.array;
        if(this.first < 0) { // not full
            // Fills slots from 0 upward; the post-increment reaches 0 just as the last slot is
            // filled.
            array[array.length + this.first++] = element;
        } else {
            array[this.first] = element;
            this.first++;
            // Continuing the capacity-3 example: a fourth add overwrites slot 0 and first becomes
            // 1.
            this.first %= array.length;
        }
    }
    
    /**
     * Returns size of the buffer. If less than the capacity
     * not all elements are set yet.
     */
    public synchronized int size() {
        final int first = this.first;
        if(first < 0) {
            return array.length + first;
        }
        return array.length;
    }
    
    /**
     * Get element using index. Index must be 0 or larger and smaller than size.
     * If negative the value will be calculated from the end.
     */
    @SuppressWarnings("unchecked")
    public E get(int index) {
        synchronized(this) {
            final Object[] array = this.array;
            final int first = this.first;
            // size() locks this again, which is allowed because Java monitors are reentrant.
            final int size = size();
            
            if(index < 0) {
                index += size;
                if(index < -size) {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }
            
            if(first < 0) { // not full
                // Before the buffer fills, elements sit in insertion order from slot 0.
                if(index < array.length + first)
                    return (E)array[index];
                else {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }
            // Once full, logical index 0 is the oldest slot. With first 1, index 2 maps to slot 0.
            return (E)array[(first + index) % array.length];
        }
    }
    
    /**
     * Create a new array containing the elements in order.
     */
    public synchronized Object[] toArray() {
        final Object[] array = this.array;
        final int first = this.first;
        int length = array.length;
        if(first < 0) {
            length += first;
        }
        final Object[] tmp = new Object[length];
        // Starts at slot 0 while not full, otherwise at the oldest element, and wraps at the end.
        int pos = Math.max(0, first);
        for(int i = 0; i < tmp.length; i++, pos++) {
            if(pos >= array.length) pos = 0;
            tmp[i] = array[pos];
        }
        return tmp;
    }
    
    /**
     * Lists the elements in order.
     */
    @Override
    public String toString() {
        final StringBuilder work = new StringBuilder("[");
        synchronized(this) {
            final Object[] array = this.array;
            final int first = this.first;
            int length = array.length;
            if(first < 0) {
                length += first;
            } 
            int pos = Math.max(0, first);
            for(int i = 0; i < length; i++, pos++) {
                if(i  > 0) {
                    work.append(", ");
                }
                if(pos >= array.length) pos = 0;
                work.append(array[pos]);
            }
        }
        return work.append("]").toString();
    }    
}
