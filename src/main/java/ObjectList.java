/**
 * Keeps objects in elements[0..size) and grows the array when add finds it full. removeAt shifts
 * the tail left and nulls the freed slot so that no stale reference stays behind. indexOf compares
 * with x.equals and matches null by identity, and contains and remove both build on it. elements
 * and size are public, so callers can read the backing array directly.
 */
public final class ObjectList {
	
    public Object[] elements;
    public int size; 
    protected int growth; 

    /**
     * A negative capacity throws; growth of zero or less means the array doubles when full.
     */
    public ObjectList(int initialCapacity, int growth) {
        super();
        if (initialCapacity < 0) {
            throw new IllegalArgumentException(
                    "AL-construct: Illegal Capacity: " + initialCapacity);
        }
        this.elements = new Object[initialCapacity];
        this.growth = growth;
    }

    public ObjectList(int initialCapacity) {
        this(initialCapacity, 0);
    }

    public ObjectList() {
        this(10);
    }

    // doubles the capacity unless a fixed growth step is set
    private void grow(int minCapacity) {
    	
        int oldCapacity = elements.length;
        Object oldData[] = elements;
        
        int newCapacity;
        // For example, capacity 10 grows to 20, or to 14 with growth 4. An empty zero-capacity
        // list doubles to 0, which is below minCapacity, so it gets exactly 1.
        if ((newCapacity = (growth <= 0) ? (oldCapacity * 2)
                : (oldCapacity + growth)) < minCapacity) {
            newCapacity = minCapacity;
        }

        elements = new Object[newCapacity];
        System.arraycopy(oldData, 0, elements, 0, size);
    }

    public final boolean isEmpty() {
        return (size == 0);
    }

    public final boolean contains(Object x) {
        return (indexOf(x, 0) >= 0);
    }

    /**
     * Searches from ix up to size-1 and returns -1 if nothing matches; a negative ix makes the
     * array access throw.
     */
    public final int indexOf(Object x, int ix) {
        if (x == null) {
            for (int i = ix; i < size; i++) {
                if (elements[i] == null) {
                    return i;
                }
            }
            return -1;
        }
        for (int i = ix; i < size; i++) {
            if (x.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    public final Object get(int ix) {
        // Indexes at or past size are rejected even when the array has room. A negative index hits
        // the array bound instead and is rethrown with its own message.
        if (ix >= size) {
            throw new ArrayIndexOutOfBoundsException(
                    "AL-element: " + ix + " >= " + size);
        }
        try {
            return elements[ix];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException(
                    "AL-element: " + ix + " < 0");
        }
    }

    public final Object getFirst() {
        return (size == 0) ? null : elements[0];
    }

    public final Object getLast() {
        return (size == 0) ? null : elements[size - 1];
    }

    public final void removeAt(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(
                    "AL-remove: " + index + " >= " + size);
        }
        if (index < 0) {
            throw new ArrayIndexOutOfBoundsException(
                    "AL-remove: " + index + "");
        }
        // For example, removing index 1 from 5 elements moves the 3 after it down one slot.
        int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index + 1, elements, index, numMoved);
        }
        elements[--size] = null;
    }

    public final void add(Object x) {
        int newSize;
        if ((newSize = size + 1) > elements.length) {
            grow(newSize);
        }
        elements[size++] = x;
    }

    public final boolean remove(Object x) {
        int idx;
        if ((idx = indexOf(x, 0)) >= 0) {
            removeAt(idx);
            return true;
        }
        return false;
    }

    /**
     * Nulls the used slots but keeps the array's capacity.
     */
    public final void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }
        size = 0;
    }
}
