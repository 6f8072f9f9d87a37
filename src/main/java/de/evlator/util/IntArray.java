package de.evlator.util;

import java.util.Arrays;

/**
 * A growable list of ints without boxing. Insertion order is kept; values may repeat.
 */
public class IntArray
{
	private int[] aValues;
	private int aSize;

	public IntArray()
	{
		aValues = new int[8];
	}

	private void ensureCapacity(final int capacity)
	{
		if (aValues.length < capacity) aValues = Arrays.copyOf(aValues, Math.max(capacity, aValues.length * 2));
	}

	/**
	 * Appends <code>value</code> at the end.
	 */
	public IntArray push(final int value)
	{
		ensureCapacity(aSize + 1);
		aValues[aSize++] = value;
		return this;
	}

	public int get(final int index)
	{
		if (index < 0 || index >= aSize) throw new ArrayIndexOutOfBoundsException(index);
		return aValues[index];
	}

	public void set(final int index, final int value)
	{
		if (index < 0 || index >= aSize) throw new ArrayIndexOutOfBoundsException(index);
		aValues[index] = value;
	}

	/**
	 * Replaces the whole content by a copy of <code>values</code> (null empties the list).
	 */
	public void set(final int[] values)
	{
		aSize = 0;
		if (values == null) return;
		ensureCapacity(values.length);
		System.arraycopy(values, 0, aValues, 0, values.length);
		aSize = values.length;
	}

	public int size()
	{
		return aSize;
	}

	public boolean isEmpty()
	{
		return aSize == 0;
	}

	public void clear()
	{
		aSize = 0;
	}

	/**
	 * Cuts the list to <code>size</code> entries, or pads it with zeros up to it.
	 */
	public void setSize(final int size)
	{
		if (size < 0) throw new IllegalArgumentException("size < 0");
		ensureCapacity(size);
		if (size > aSize) Arrays.fill(aValues, aSize, size, 0);
		aSize = size;
	}

	/**
	 * Removes the first occurrence of <code>value</code>.
	 *
	 * @return true if a value was removed
	 */
	public boolean removeValue(final int value)
	{
		for (int i = 0; i < aSize; i++)
		{
			if (aValues[i] == value)
			{
				System.arraycopy(aValues, i + 1, aValues, i, aSize - i - 1);
				aSize--;
				return true;
			}
		}
		return false;
	}

	public int[] toArray()
	{
		return Arrays.copyOf(aValues, aSize);
	}
}
