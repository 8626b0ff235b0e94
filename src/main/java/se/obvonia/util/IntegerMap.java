package se.obvonia.util;

/**
 * An IntegerMap is an optimized Map implementation, where integer keys are
 * mapped to objects. The specification of IntegerMap is a subset of the one for
 * Hashtable, all of whose operations are synchronized. The class is optimized
 * for speed.
 * <p>
 * An instance of IntegerMap has two parameters that affect its efficiency:
 * <i>capacity</i> and <i>load factor</i>. The <i>capacity</i> is the number of
 * <i>buckets</i> in the hash table; the <i>initial capacity </i> is simply the
 * capacity at the time the hash table is created. Note that the hash table is
 * <i>open: </i>in the case of a "hash collision", a single bucket stores
 * multiple entries, which must be searched sequentially. The <i>load factor
 * </i> is a measure of how full the hash table is allowed to get before its
 * capacity is automatically increased. (A load factor of 75 means 75%).
 * </P>
 * 
 */
public class IntegerMap<V> implements Cloneable {
	/**
	 * The hash table data.
	 */
	protected transient Entry<V>[] table;

	/**
	 * The total number of entries in the hash table.
	 */
	protected transient int count = 0;

	/**
	 * Rehashes the table when count exceeds this threshold.
	 * 
	 * @serial
	 */
	protected int threshold;

	/**
	 * The load factor for the hashtable.
	 * 
	 * @serial
	 */
	protected int loadFactor;

	/**
	 * The number of times this IntegerMap has been structurally modified.
	 */
	protected transient int modCount = 0;

	/**
	 * Constructs a new, empty map with the specified initial capacity and the
	 * specified load factor.
	 * 
	 * @param initialCapacity
	 *            the initial capacity of the hashtable.
	 * @param loadFactor
	 *            a number between 0 and 100.
	 * @exception IllegalArgumentException
	 *                if the initial capacity is less than zero, or if the load
	 *                factor is non-positive.
	 */
	public IntegerMap(int initialCapacity, int loadFactor) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: "
					+ initialCapacity);
		if (loadFactor <= 0)
			throw new IllegalArgumentException("Illegal Load");

		// A capacity of 0 becomes 1, so the modulo in every lookup never divides by zero.
		if (initialCapacity == 0)
			initialCapacity = 1;
		this.loadFactor = loadFactor;

		table = createTable(initialCapacity);
		threshold = initialCapacity * loadFactor;
	}

	/**
	 * Constructs a new, empty map with a default capacity and load factor.
	 */
	public IntegerMap() {
		this(11, 75);
	}

	/**
	 * Returns the number of keys in this map.
	 * 
	 * @return the number of keys in this map.
	 */
	public synchronized int size() {
		return count;
	}

	/**
	 * Tests if this map maps no keys to values.
	 * 
	 * @return <code>true</code> if this map maps no keys to values;
	 *         <code>false</code> otherwise.
	 */
	public synchronized boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Returns an array of all the keys in this map.
	 * 
	 * @return an array of all the keys in this map.
	 */
	public synchronized int[] keys() {
		// Arrays are sized by count and filled in bucket order, not insertion order.
		int[] keys = new int[count];
		Entry<V>[] tab = table;
		int start = 0;

		for (int i = 0; i < tab.length; i++)
			for (Entry<V> e = tab[i]; e != null; e = e.next)
				keys[start++] = e.key;

		return keys;
	}

	/**
	 * Returns an array of all the values in this map.
	 * 
	 * @return an array of all values in this map.
	 */
	public synchronized Object[] values() {
		// The array is an Object[] at runtime, which is why the return type is Object[].
		return values((V[]) new Object[count]);
	}

	/**
	 * Returns an array of all the values in this map.
	 * 
	 * @param values
	 *            an array of V
	 * @return an array of all values in this map.
	 */
	public synchronized V[] values(V[] values) {
		// The given array must hold at least size() elements. It is filled from index 0 and any
		// slots past count are left untouched.
		Entry<V>[] tab = table;
		int start = 0;

		for (int i = 0; i < tab.length; i++)
			for (Entry<V> e = tab[i]; e != null; e = e.next)
				values[start++] = e.value;

		return values;
	}

	public synchronized Entry<V>[] entries() {
		// Returns the live entries, so setValue on one changes the map.
		Entry<V>[] entries = createTable(count);
		Entry<V>[] tab = table;
		int start = 0;

		for (int i = 0; i < tab.length; i++)
			for (Entry<V> e = tab[i]; e != null; e = e.next)
				entries[start++] = e;

		return entries;
	}

	/**
	 * Tests if some key maps into the specified value in this map. This
	 * operation is more expensive than the <code>containsKey</code> method.
	 * 
	 * @param value
	 *            a value to search for.
	 * @return <code>true</code> if and only if some key maps to the
	 *         <code>value</code> argument in this map; <code>false</code>
	 *         otherwise.
	 * @exception NullPointerException
	 *                if the value is <code>null</code>.
	 * @see #containsKey(int)
	 */
	public synchronized boolean contains(V value) {
		if (value == null)
			throw new NullPointerException();

		Entry<V>[] tab = table;

		for (int i = tab.length; i-- > 0;) {
			for (Entry<V> e = tab[i]; e != null; e = e.next) {
				// Stored values are never null because put and setValue reject null, so equals is
				// always called on a real object.
				if (e.value.equals(value))
					return true;
			}
		}

		return false;
	}

	/**
	 * Tests if the specified integer is a key in this map.
	 * 
	 * @param key
	 *            possible key.
	 * @return <code>true</code> if and only if the specified integer is a key
	 *         in this map; <code>false</code> otherwise.
	 * @see #contains(Object)
	 */
	public synchronized boolean containsKey(int key) {
		Entry<V>[] tab = table;
		// Masking the sign bit keeps the index non-negative for negative keys. For example, -1
		// becomes 0x7FFFFFFF before the modulo.
		int index = (key & 0x7FFFFFFF) % tab.length;

		for (Entry<V> e = tab[index]; e != null; e = e.next) {
			if (e.key == key)
				return true;
		}

		return false;
	}

	/**
	 * Compares the specified Object with this Map for equality, as per the
	 * definition in the Map interface.
	 */
	public synchronized boolean equals(Object o) {
		// A key missing from the other map yields a null value, which makes the entry comparison
		// fail. A cast or null failure counts as not equal.
		if (o == this)
			return true;
		else if (!(o instanceof IntegerMap))
			return false;

		IntegerMap t = (IntegerMap) o;
		int s = size();

		if (t.size() != s)
			return false;

		try {
			Entry[] e1 = entries();

			for (int i = 0; i < s; i++)
				if (!e1[i].equals(new Entry(e1[i].key, t.get(e1[i].key), null)))
					return false;

			return true;
		} catch (ClassCastException unused) {
			return false;
		} catch (NullPointerException unused) {
			return false;
		}
	}

	/**
	 * Returns the hash code value for this Map as per the definition in the Map
	 * interface.
	 */
	public synchronized int hashCode() {
		if (count == 0 || loadFactor < 0)
			return 0;

		// XOR is order-independent, so maps holding the same entries in different bucket layouts
		// hash alike.
		int h = 0;
		Entry<V>[] t = table;

		for (int i = 0, j = t.length; i < j; i++) {
			for (Entry<V> e = t[i]; e != null; e = e.next)
				h ^= e.hashCode();
		}

		return h;
	}

	/**
	 * Returns the value to which the specified key is mapped in this map.
	 * 
	 * @param key
	 *            a key in the hashtable.
	 * @return the value to which the key is mapped in this hashtable;
	 *         <code>null</code> if the key is not mapped to any value in this
	 *         hashtable.
	 */
	public synchronized V get(int key) {
		Entry<V>[] tab = table;
		int index = (key & 0x7FFFFFFF) % tab.length;

		for (Entry<V> e = tab[index]; e != null; e = e.next) {
			// Null means the key is absent, since null values are never stored.
			if (e.key == key)
				return e.value;
		}

		return null;
	}

	/**
	 * Rehashes the contents of the hashtable into a hashtable with a larger
	 * capacity. This method is called automatically when the number of keys in
	 * the hashtable exceeds this hashtable's capacity and load factor.
	 */
	protected void rehash() {
		int oldCapacity = table.length;
		Entry<V>[] oldMap = table;

		// Keeps the capacity odd. For example, 11 grows to 23, then 47.
		int newCapacity = oldCapacity * 2 + 1;
		Entry<V>[] newMap = createTable(newCapacity);

		modCount++;
		// Threshold is loadFactor percent of the capacity. For example, 23 buckets at 75 gives 17.
		threshold = newCapacity * loadFactor / 100;
		table = newMap;

		// Existing entries are relinked rather than copied, so each chain comes out in reversed
		// order.
		for (int i = oldCapacity; i-- > 0;) {
			for (Entry<V> old = oldMap[i]; old != null;) {
				Entry<V> e = old;
				old = old.next;

				int index = (e.key & 0x7FFFFFFF) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	/**
	 * Generic arrays cannot be created directly, so this is an unchecked raw array.
	 */
	protected Entry<V>[] createTable(int length) {
		return new Entry[length];
	}

	/**
	 * Maps the specified <code>key</code> to the specified <code>value</code>
	 * in this hashtable. The value cannot be <code>null</code>.
	 * <p>
	 * The value can be retrieved by calling the <code>get</code> method with a
	 * key that is equal to the original key.
	 * 
	 * @param key
	 *            the hashtable key.
	 * @param value
	 *            the value.
	 * @return the previous value to which the key was mapped in this hashtable,
	 *         or <code>null</code> if the key did not have a previous value.
	 * @exception NullPointerException
	 *                if the value is <code>null</code>.
	 * @see #get(int)
	 */
	public synchronized V put(int key, V value) {
		// Make sure the value is not null
		if (value == null)
			throw new NullPointerException();

		// Makes sure the key is not already in the hashtable.
		Entry<V>[] tab = table;
		int len = tab.length;
		int hash = key & 0x7FFFFFFF;
		int index = hash % len;

		// Replacing the value of an existing key changes neither count nor modCount.
		for (Entry<V> e = tab[index]; e != null; e = e.next) {
			if (e.key == key) {
				V old = e.value;
				e.value = value;
				return old;
			}
		}

		modCount++;
		// Grow before inserting. The index must then be recomputed, because the capacity changed.
		if (count >= threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();

			tab = table;
			len = tab.length;
			index = hash % len;
		}

		// Creates the new entry.
		tab[index] = new Entry<V>(key, value, tab[index]);
		count++;

		return null;
	}

	/**
	 * Removes the key (and its corresponding value) from this hashtable. This
	 * method does nothing if the key is not in the hashtable.
	 * 
	 * @param key
	 *            the key that needs to be removed.
	 * @return the value to which the key had been mapped in this hashtable, or
	 *         <code>null</code> if the key did not have a mapping.
	 */
	public synchronized V remove(int key) {
		Entry<V>[] tab = table;
		int index = (key & 0x7FFFFFFF) % tab.length;

		for (Entry<V> e = tab[index], prev = null; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				modCount++;
				if (prev != null)
					prev.next = e.next;
				else
					tab[index] = e.next;

				count--;
				V v = e.value;
				// The unlinked entry drops its reference to the value.
				e.value = null;

				return v;
			}
		}

		return null;
	}

	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	public synchronized void clear() {
		Entry<V>[] tab = table;
		modCount++;

		// Capacity is kept. The table is never shrunk.
		for (int index = tab.length; --index >= 0;)
			tab[index] = null;

		count = 0;
	}

	/**
	 * Creates a shallow copy of this hashtable. The keys and values themselves
	 * are not cloned.
	 * 
	 * @return a clone of the hashtable.
	 */
	public synchronized Object clone() {
		try {
			// super.clone copies count, threshold and loadFactor. The chains are copied entry by
			// entry so the two maps never share structure, but values are shared.
			IntegerMap t = (IntegerMap) super.clone();
			t.table = createTable(table.length);

			for (int i = table.length; i-- > 0;) {
				t.table[i] = (table[i] != null) ? (Entry<V>) table[i].clone()
						: null;
			}

			t.modCount = 0;
			return t;
		} catch (CloneNotSupportedException e) {
			// We know the class is cloneable with clone
			throw new InternalError();
		}
	}

	/**
	 * Returns a string representation of this <tt>Hashtable</tt> object in the
	 * form of a set of entries, enclosed in braces and separated by the ASCII
	 * characters "<code>,&nbsp;</code>" (comma and space). Each entry is
	 * rendered as the key, an equals sign "<tt>=</tt>", and the associated
	 * value. Keys and values are converted to strings as by the String
	 * conversion that is done by the <tt>append(Object)</tt> method of
	 * <tt>StringBuilder</tt>.
	 * 
	 * @return a string representation of this hashtable.
	 */
	public synchronized String toString() {
		if (count == 0)
			return "{}";

		StringBuilder buf = new StringBuilder();
		Entry<V>[] tab = table;

		buf.append('{');
		for (int i = 0; i < tab.length; i++) {
			for (Entry<V> e = tab[i]; e != null; e = e.next) {
				if (buf.length() > 1)
					buf.append(',').append(' ');

				buf.append(e.key);
				buf.append('=');
				// A map stored in itself is printed as text, so toString does not recurse forever.
				buf.append(e.value == this ? "(this Map)" : e.value);
			}
		}
		buf.append('}');

		return buf.toString();
	}

	/**
	 * Hashtable collision list.
	 */
	public static class Entry<V> {
		int key;
		V value;
		Entry<V> next;

		protected Entry(int key, V value, Entry<V> next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}

		/**
		 * Copies the rest of the chain recursively, so recursion depth equals chain length.
		 */
		protected Entry<V> clone() {
			return new Entry<V>(key, value, (next == null ? null : next.clone()));
		}

		public int getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		/**
		 * Rejects null to keep the rule that get returns null only for absent keys.
		 */
		public V setValue(V value) {
			if (value == null)
				throw new NullPointerException();

			V oldValue = this.value;
			this.value = value;

			return oldValue;
		}

		/**
		 * Compares key and value only. The chain link is ignored.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Entry))
				return false;

			Entry e = (Entry) o;
			return (key == e.getKey())
					&& (value == null ? e.getValue() == null : value
							.equals(e.getValue()));
		}

		public int hashCode() {
			return key ^ (value == null ? 0 : value.hashCode());
		}

		public String toString() {
			return key + "=" + this.value.toString();
		}
	}
}
