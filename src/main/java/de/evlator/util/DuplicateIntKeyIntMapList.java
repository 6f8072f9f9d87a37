package de.evlator.util;

/**
 * Maps int keys to lists of int values in three arrays. keys holds the distinct keys in insertion
 * order; ends[i] is the exclusive end of key i's values, which start at ends[i - 1] (or 0).
 * Example: keys {7, 3}, ends {2, 5}: key 7 owns values[0..1], key 3 owns values[2..4], flatSize is
 * 5.
 */
public class DuplicateIntKeyIntMapList
{
	/**
	 * Sucht im übergebenen Array <code>list</code> das erste Element, das über <code>==</code>
	 * dem Wert <code>key</code> entspricht.
	 * @param list das zu durchsuchende Array
	 * @param length die Anzahl der zu durchsuchenden Elemente
	 * @param key der gesuchte Wert
	 * @return die Indexposition im <code>list</code>-Array oder <code>~length</code>, falls der key nicht enthalten ist.
	 */
	private static int search(int[] list, int length, int key)
	{
		for (int i = 0; i < length; ++i)
		{
			if (list[i] == key) return i;
		}
		// ~length is negative even for length 0 (it is -1), and applying ~ again gives back
		// length, the insertion point at the end.
		return ~length;
	}
	
	private int[] keys;
	private int size;
	private int flatSize;
	private int[] ends;
	private int[] values;

	/**
	 * creates a new empty map.
	 */
	public DuplicateIntKeyIntMapList()
	{
		super();
		this.keys = Helper.EMPTY_INT_ARRAY;
		this.ends = Helper.EMPTY_INT_ARRAY;
		this.values = Helper.EMPTY_INT_ARRAY;
	}

	public void clear()
	{
		// Only the counts are reset; the arrays keep their capacity and old contents, which later
		// writes overwrite.
		if (size == 0) return;
		size = 0;
		flatSize = 0;
	}

	public int size()
	{
		return size;
	}

	public int flatSize()
	{
		return flatSize;
	}

	/**
	 * @param key the keys search pattern
	 * @return the index or a negative value, if the key is not contained
	 */
	public int indexOf(final int key)
	{
		return search(keys, size, key);
	}

	/**
	 * @param key the key
	 * @return the values count for this key.
	 */
	public int size(final int key)
	{
		final int index = search(keys, size, key);
		return index >= 0? sizeAt(index): 0;
	}

	/**
	 * @param index
	 * @return the values count
	 */
	public int sizeAt(final int index)
	{
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException();
		return index == 0? ends[0]: ends[index] - ends[index - 1];
	}

	/**
	 * @param index the index in keys list
	 * @return the key
	 */
	public long keyAt(final int index)
	{
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException();
		return keys[index];
	}

	/**
	 * @param index the index in keys list
	 * @return the value
	 */
	public int valueAt(final int index)
	{
		return valueAt(index, 0);
	}

	/**
	 * @param index the index in keys list
	 * @param mapIndex the index in the value list
	 * @return the value
	 */
	public int valueAt(final int index, int mapIndex)
	{
		if (index < 0 || index >= size || mapIndex < 0) throw new IndexOutOfBoundsException();
		// mapIndex becomes an absolute position in values by adding the start of this key's range.
		if (index != 0) mapIndex += ends[index - 1];
		if (mapIndex >= ends[index]) throw new IndexOutOfBoundsException();
		return values[mapIndex];
	}

	/**
	 * @param flatIndex the flat index to find
	 * @return the value
	 */
	public int flatValueAt(final int flatIndex)
	{
		if (flatIndex < 0 || flatIndex >= flatSize) throw new IndexOutOfBoundsException();
		return values[flatIndex];
	}

	/**
	 * Remove the key from the map, the first value for that key.
	 *
	 * @param key the key to remove
	 */
	public void remove(final int key)
	{
		remove(key, 0);
	}

	/**
	 * Remove the value for the key from the map.
	 *
	 * @param key the key to remove
	 * @param index the value index, related to the key.
	 */
	public void remove(final int key, final int index)
	{
		final int keyIndex = search(keys, size, key);
		if (keyIndex >= 0) removeAt(keyIndex, index);
	}

	/**
	 * Remove the key for the index from the map, the first value.
	 *
	 * @param index the index in the keys, to remove
	 */
	public void removeAt(final int index)
	{
		removeAt(index, 0);
	}

	/**
	 * Remove the key for the index from the map and the value for the map index.
	 *
	 * @param index the index in the keys, related to the ends.
	 */
	public void removeAt(int index, int mapIndex)
	{
		if (index < 0 || index >= size || mapIndex < 0) throw new IndexOutOfBoundsException();
		if (index != 0) mapIndex += ends[index - 1];
		if (mapIndex >= ends[index]) throw new IndexOutOfBoundsException();
		// Number of values after the removed one, up to the end of the last key's range.
		final int count = ends[size - 1] - (mapIndex + 1);
		System.arraycopy(values, mapIndex + 1, values, mapIndex, count);
		flatSize--;
		mapIndex = --ends[index];
		// If the key's range is now empty, the key and its end are dropped; index steps back so
		// the loop below starts at the entry that moved into its slot.
		if ((index == 0 && mapIndex == 0) || ((index != 0 && ends[index - 1] == mapIndex)))
		{
			// das Element in den keys/ends löschen, denn es ist das letzte verbliebende Element für den key
			System.arraycopy(keys, index + 1, keys, index, size - index - 1);
			System.arraycopy(ends, index + 1, ends, index, size - index - 1);
			size--;
			--index;
		}
		// Every later key's range shifts one slot left.
		while (++index < size)
		{
			ends[index]--;
		}
	}

	/**
	 * @param flatIndex
	 */
	public void flatRemoveAt(final int flatIndex)
	{
		if (flatIndex < 0 || flatIndex >= flatSize) throw new IndexOutOfBoundsException();
		for (int i = 0; i < size; ++i)
		{
			if (ends[i] > flatIndex)
			{
				// The first key whose end exceeds flatIndex owns that value; the index is made
				// relative to that key's start.
				removeAt(i, i > 0? flatIndex - ends[i - 1]: flatIndex);
				break;
			}
		}
	}

	/**
	 * Appends a value on the last position for that key.
	 *
	 * @param index the key index, where the value were appended
	 * @param value the value
	 */
	public void addAt(final int index, final int value)
	{
		addAt(index, -1, value);
	}

	public void addAt(final int index, int mapIndex, final int value)
	{
		if (index < 0 || index >= size || mapIndex < -1) throw new IndexOutOfBoundsException();
		// -1 appends after the key's last value; any other index may equal the key's value count,
		// which also appends.
		if (mapIndex == -1)
		{
			mapIndex = ends[index];
		}
		else
		{
			if (index != 0) mapIndex += ends[index - 1];
			if (mapIndex > ends[index]) throw new IndexOutOfBoundsException();
		}
		final int length = size > 0? ends[size - 1]: 0;
		// values grows by 4 slots when every slot is used.
		if (length == values.length)
		{
			final int[] list = new int[length + 4];
			System.arraycopy(values, 0, list, 0, length);
			values = list;
		}
		System.arraycopy(values, mapIndex, values, mapIndex + 1, length - mapIndex);
		values[mapIndex] = value;
		flatSize++;
		// The range end of this key and of every later key moves up by one.
		for (int i = index; i < size; ++i)
		{
			ends[i]++;
		}
	}

	/**
	 * adds the value for the key to this map.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void add(final int key, final int value)
	{
		add(key, -1, value);
	}

	/**
	 * adds the value for the key to this map.
	 *
	 * @param key the key
	 * @param index the index within the values of the key where to insert, or -1 for last position
	 * @param value the value
	 */
	public void add(final int key, final int index, final int value)
	{
		if (index < -1) throw new IndexOutOfBoundsException();
		// A missing key has no values yet, so only index -1 or 0 is accepted for it.
		int keyIndex = search(keys, size, key);
		// 3. Falls der Schlüssel nicht gefunden wurde ...
		if (keyIndex < 0)
		{
			// a. es darf der Schlüssel nicht an der 'indexPos' Position eingefügt werden (maximum erlaubt)
			if (index > 0) throw new IndexOutOfBoundsException();
			// b. es wird die Arraygröße bei Bedarf um 4 erhöht.
			int length = keys.length;
			// keys and ends grow together by 4, keeping their lengths equal.
			if (length == size)
			{
				int[] list = new int[length + 4];
				System.arraycopy(keys, 0, list, 0, length);
				keys = list;
				list = new int[length + 4];
				System.arraycopy(ends, 0, list, 0, length);
				ends = list;
			}
			// c. die Werte nach hinten verschieben
			keyIndex = ~keyIndex;
			// search returns ~size for a missing key, so keyIndex equals size and the new key goes
			// after all others.
			length = size - keyIndex;
			if (length != 0)
			{
				System.arraycopy(keys, keyIndex, keys, keyIndex + 1, length);
				System.arraycopy(ends, keyIndex, ends, keyIndex + 1, size - keyIndex);
			}
			// d. den neuen key einfügen, size erhöhen
			keys[keyIndex] = key;
			// The new key starts with an empty range beginning where the previous key's range
			// ends.
			ends[keyIndex] = keyIndex > 0? ends[keyIndex - 1]: 0;
			size++;
		}
		// 4. Wert anhängen
		addAt(keyIndex, index, value);
	}
}
