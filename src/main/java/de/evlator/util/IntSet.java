package de.evlator.util;

import java.util.Arrays;

/**
 * A set of ints kept in ascending order, so {@link #get(int)} walks the values from the smallest
 * and two sets are equal whatever order their values were added in.
 */
public class IntSet implements Cloneable
{
	private int[] aValues;
	private int aSize;

	public IntSet()
	{
		this(8);
	}

	public IntSet(final int capacity)
	{
		aValues = new int[Math.max(1, capacity)];
	}

	/**
	 * @return true if <code>value</code> was not in the set before
	 */
	public boolean add(final int value)
	{
		int index = Arrays.binarySearch(aValues, 0, aSize, value);
		if (index >= 0) return false;
		index = -index - 1;
		if (aSize == aValues.length) aValues = Arrays.copyOf(aValues, aValues.length * 2);
		System.arraycopy(aValues, index, aValues, index + 1, aSize - index);
		aValues[index] = value;
		aSize++;
		return true;
	}

	public void addAll(final int[] values)
	{
		if (values == null) return;
		for (final int value : values) add(value);
	}

	public boolean has(final int value)
	{
		return Arrays.binarySearch(aValues, 0, aSize, value) >= 0;
	}

	/**
	 * @return true if <code>value</code> was in the set
	 */
	public boolean remove(final int value)
	{
		final int index = Arrays.binarySearch(aValues, 0, aSize, value);
		if (index < 0) return false;
		removeAt(index);
		return true;
	}

	public void removeAt(final int index)
	{
		if (index < 0 || index >= aSize) throw new ArrayIndexOutOfBoundsException(index);
		System.arraycopy(aValues, index + 1, aValues, index, aSize - index - 1);
		aSize--;
	}

	/**
	 * @return the value at <code>index</code> in ascending order
	 */
	public int get(final int index)
	{
		if (index < 0 || index >= aSize) throw new ArrayIndexOutOfBoundsException(index);
		return aValues[index];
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

	public int[] toArray()
	{
		return Arrays.copyOf(aValues, aSize);
	}

	@Override
	public IntSet clone()
	{
		final IntSet clone = new IntSet(aValues.length);
		System.arraycopy(aValues, 0, clone.aValues, 0, aSize);
		clone.aSize = aSize;
		return clone;
	}

	@Override
	public boolean equals(final Object object)
	{
		return object instanceof IntSet && equals(this, (IntSet) object);
	}

	@Override
	public int hashCode()
	{
		int hash = 1;
		for (int i = 0; i < aSize; i++) hash = 31 * hash + aValues[i];
		return hash;
	}

	/**
	 * Compares two sets by their values; null counts as an empty set.
	 */
	public static boolean equals(final IntSet a, final IntSet b)
	{
		final int sizeA = a == null ? 0 : a.aSize;
		final int sizeB = b == null ? 0 : b.aSize;
		if (sizeA != sizeB) return false;
		for (int i = 0; i < sizeA; i++)
		{
			if (a.aValues[i] != b.aValues[i]) return false;
		}
		return true;
	}
}
