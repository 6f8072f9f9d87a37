package de.evlator.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * A double-ended list over one backing array: live elements sit in slots aStart up to but
 * excluding aEnd, so free slots before aStart let unshift and shift work without moving data.
 * Example: aStart=2, aEnd=5 holds three elements, and get(0) reads slot 2.
 */
public class Array<T>
{
	private int aStart;
	private int aEnd;
	private int aGrowSize;
	private Object [] aValues;

	/**
	 * Erzeugt ein neues Array.
	 * <p>
	 * Die anfängliche Größe des Arrays wird auf 4 gesetzt und die Größe,
	 * um die das Array vergrößert wird, wenn es voll gelaufen ist auf 4.<br>
	 * Sollte das Array Element hinzugefügt werden, reserviert es in dem
	 * Fall 4 neue Plätze, um zukünftige Elemente noch anhängen zu können.
	 * </p>
	 */
	public Array()
	{
		this(4,4);
	}
	
	/**
	 * Erzeugt ein neues Array.
	 * <p>
	 * Die anfängliche Größe des Arrays wird auf <code>initialSize</code> gesetzt
	 * und die Größe, um die das Array vergrößert wird, wenn es voll gelaufen ist auf 4.<br>
	 * Sollte das Array Element hinzugefügt werden, reserviert es in dem
	 * Fall 4 neue Plätze, um zukünftige Elemente noch anhängen zu können.
	 * </p>
	 * @param initialSize die initiale Größe des Arrays
	 */
	public Array(int initialSize)
	{
		this(initialSize, 4);
	}

	/**
	 * Erzeugt ein neues Array.
	 * <p>
	 * Die anfängliche Größe des Arrays wird auf <code>initialSize</code> gesetzt
	 * und die Größe, um die das Array vergrößert wird, wenn es voll gelaufen ist auf <code>growSize</code>.<br>
	 * Sollte das Array Element hinzugefügt werden, reserviert es in dem
	 * Fall <code>growSize</code> neue Plätze, um zukünftige Elemente noch anhängen zu können.
	 * </p>
	 * @param initialSize die initiale Größe des Arrays
	 */
	public Array(int initialSize, int growSize)
	{
		aValues = new Object[initialSize];
		aGrowSize = growSize;
	}

	/**
	 * Erzeugt ein neues Array.
	 * <p>
	 * Die Plätze des übergebenen Arrays <code>values</code> werden einzeln
	 * in diesem Array gespeichert, so daß Änderungen im übergebenen Array
	 * keine Auswirkungen auf dieses Array nimmt.<br>
	 * </p>
	 * @param values das Array mit den Startwerten
	 */
	public Array(T [] values)
	{
		this(values, 4);
	}

	/**
	 * Erzeugt ein neues Array.
	 * <p>
	 * Die Plätze des übergebenen Arrays <code>values</code> werden einzeln
	 * in diesem Array gespeichert, so daß Änderungen im übergebenen Array
	 * keine Auswirkungen auf dieses Array nimmt.<br>
	 * Die Größe, um die das Array vergrößert wird, wenn es voll gelaufen ist, wird auf <code>growSize</code> gesetzt.
	 * </p>
	 * @param values das Array mit den Startwerten
	 * @param growSize
	 */
	public Array(final T [] values, final int growSize)
	{
		aValues = new Object[values.length];
		System.arraycopy(values, 0, aValues, 0, values.length);
		aGrowSize = growSize;
		aEnd = values.length;
	}

	/**
	 * fügt <code>value</code> zum Anfang dieses Arrays hinzu
	 * @param value
	 * @return this, so daß mehrere push, unshift hintereinander gehängt werden können
	 */
	public Array<T> unshift(T value)
	{
		// With no free slot in front, every element moves one slot right; otherwise the new
		// element takes the slot just before aStart.
		if (aStart == 0)
		{
			final Object[] values = aValues;
			if (values.length == aEnd)
			{
				// muß vergrößert werden, da kein Platz mehr verfügbar ist
				final Object[] newValues = new Object[values.length + aGrowSize];
				aEnd++;
				// Copies into slot 1 onward so slot 0 stays free for the new element; aEnd already
				// counts it, hence aEnd - 1 old elements.
				System.arraycopy(values, 0, newValues, 1, aEnd - 1);
				aValues = newValues;
				newValues[0] = value;
			}
			else
			{
				// es ist noch genügend Platz vorhanden, hier muß nicht reallokiert werden, ein
				// einfaches verschieben reicht bereits
				aEnd++;
				// System.arraycopy treats overlapping ranges as if copied through a temporary
				// array, so the shift by one does not overwrite itself.
				System.arraycopy(values, aStart, values, 1, aEnd - 1);
				aValues[0] = value;
			}
		}
		else
		{
			aValues[--aStart] = value;
		}
		return this;
	}

	/**
	 * fügt <code>value</code> hinten an dieses Array an
	 * @param value
	 * @return this, so daß mehrere push, unshift hintereinander gehängt werden können
	 */
	public Array<T> push(T value)
	{
		if (aValues.length == aEnd)
		{
			// When the tail is full but the front has room, the elements move to slot 0 instead of
			// the array growing.
			if (aStart > 0)
			{
				// kopiert die values an den Anfang des Arrays
				System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
				for (int i = aEnd - aStart; i < aEnd; ++i) {
					aValues[i] = null;
				}
				aEnd -= aStart;
				aStart = 0;
			}
			else
			{
				// Vorne ist nix mehr frei, das Array wird vergrößert
				final Object[] newValues = new Object[aValues.length + aGrowSize];
				System.arraycopy(aValues, 0, newValues, 0, aEnd);
				aValues = newValues;
			}
		}
		aValues[aEnd++] = value;
		return this;
	}

	/**
	 * Entfernt das head-Element des Arrays.
	 * @return das entfernte Element
	 * @throws NoSuchElementException falls das Array leer ist
	 */
	public T shift()
	{
		if (aStart == aEnd) throw new NoSuchElementException();
		final Object value = aValues[aStart];
		aStart++;
		// The vacated slot is nulled so the array keeps no reference to the removed element.
		aValues[aStart-1] = null;
		return (T)value;
	}

	/**
	 * Entfernt das letzte Element des Arrays.
	 * @return das entfernte Element
	 * @throws NoSuchElementException falls das Array leer ist
	 */
	public T pop()
	{
		if (aStart == aEnd) throw new NoSuchElementException();
		aEnd--;
		final Object value = aValues[aEnd];
		aValues[aEnd] = null;
		return (T)value;
	}

	/**
	 * Gibt den Wert des letzten Elements zurück, ohne diesen aus der Liste zu entfernen
	 * @return das letzte Element oder null, falls das Array leer ist
	 */
	public T peek()
	{
		// A null result cannot tell an empty array from a stored null element.
		return aStart == aEnd? null: (T)aValues[aEnd - 1];
	}

	/**
	 * Gibt an, ob das Array leer ist
	 * @return true, falls das Array leer ist
	 */
	public boolean isEmpty()
	{
		return aStart == aEnd;
	}
	
	/**
	 * Gibt die Anzahl der Elemente in diesem Array zurück
	 * @return die Anzahl der Elemente in diesem Array
	 */
	public int size()
	{
		return aEnd - aStart;
	}

	/**
	 * Gibt den Wert an der Pos <code>pos</code> zurück.
	 * @param pos der Index
	 * @return der Value.
	 */
	public T get(int pos)
	{
		// pos is relative to the first live element, so aStart is added.
		return (T)aValues[aStart + pos];
	}

	/**
	 * Setzt den Wert an die Position <code>pos</code> auf <code>value</code>.
	 * @param pos der Index
	 * @param value der Wert
	 * @return this, so daß mehrere set() hintereinander gehängt werden können
	 */
	public Array<T> set(int pos, T value)
	{
		aValues[aStart + pos] = value;
		return this;
	}
	
	/**
	 * Überträgt den Inhalt in das, als Argument übergebene Array und gibt es zurück.
	 * @param array
	 * @return das <code>array</code>, das als Argument übergeben wurde.
	 */
	public T[] toArray(T[] array)
	{
		// The argument is reused only when its length equals size() exactly; otherwise a new array
		// of the same component type is returned, so callers must use the return value.
		if (array.length != aEnd - aStart)
			array = (T[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), aEnd - aStart);
		if (aEnd != aStart)
			System.arraycopy(aValues, aStart, array, 0, aEnd - aStart);
		return array;
	}

	/**
	 * Entfernt alle Elemente aus dem Array.
	 * <p>
	 * Die Größe des Arrays wird nicht angepaßt.
	 * </p>
	 * @return this, so daß mehrere clear() hintereinander gehängt werden können
	 */
	public Array<T> clear() 
	{
		while (aStart != aEnd)
			aValues[aStart++] = null;
		aStart = aEnd = 0;
		return this;
	}
	
	/**
	 * ermittelt den Index des übergebenen Werts.<br>
	 * Der Vergleich erfolgt per <code>==</code> 
	 * @param value das zu findende Element
	 * @return der Index oder -1, falls das Element nicht im Array enthalten ist.
	 */
	public int indexOf(T value)
	{
		for (int i = aStart; i < aEnd; ++i) {
			// Compares by identity, not equals(); the result is relative to aStart.
			if (aValues[i] == value) return i-aStart;
		}
		return -1;
	}

	/**
	 * sortiert das Array mit Hilfe des <code>sorter</code>.  
	 * <p>
	 * Das Sortieren erfolgt durch <code>Arrays.sort</code><br>
	 * </p>
	 * @param sorter
	 * @return this, so daß mehrere sort() hintereinander gehängt werden können
	 */
	public Array<T> sort(Comparator<T> sorter)
	{
		Arrays.sort((T[])aValues, aStart, aEnd, sorter);
		return this;
	}
	/**
	 * sortiert das Array. Als Sortierkriterium wird die Methode <code>compareTo(T)</code>
	 * benutzt! 
	 * <p>
	 * Das Sortieren erfolgt durch <code>Arrays.sort</code>
	 * </p>
	 * @return this, so daß mehrere sort() hintereinander gehängt werden können
	 */
	public Array<T> sort()
	{
		// Without a comparator the elements must implement Comparable, otherwise Arrays.sort
		// throws ClassCastException.
		Arrays.sort(aValues, aStart, aEnd);
		return this;
	}

	/**
	 * fügt <code>values</code> hinten an dieses Array an
	 * @param values
	 * @return this, so daß mehrere push, unshift hintereinander gehängt werden können
	 */
	public Array<T> push(final T [] values)
	{
		return push(values, 0, values.length);
	}

	/**
	 * fügt <code>length</code> Elemente aus dem Array <code>values</code> (beginnend ab <code>offset</code>)
	 * hinten an dieses Array an
	 * @param values das Array, aus dem die Daten kopiert werden
	 * @param offset der Index[index, index + length[ aus <code>values</code>, ab dem kopiert werden soll
	 * @param length die Anzahl der zu kopierenden Elemente
	 * @return this, so daß mehrere push, unshift hintereinander gehängt werden können
	 */
	public Array<T> push(final T[] values, final int offset, final int length)
	{
		// freier Platz ist vorne (aStart) und hinten (kapa - aEnd)
		final int kapa = aValues.length;
		// Free space counts both ends. If it is too small, a new array of exactly the needed size
		// is made, leaving no spare slots for later pushes.
		if (length > kapa - aEnd + aStart)
		{
			final Object[] newValues = new Object[aEnd - aStart + length];
			System.arraycopy(aValues, aStart, newValues, 0, aEnd - aStart);
			aValues = newValues;
			aEnd -= aStart;
			aStart = 0;
		}
		else if (aStart != 0 && aValues.length - aEnd < length)
		{
			// die Daten alle nach vorne verschieben
			System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
			// es hängen nun alte Daten an dem Ende, diese räumen
			for (int i = aEnd + length - aStart; i < aEnd; ++i) {
				aValues[i] = null;
			}
			aEnd -= aStart;
			aStart = 0;
		}
		// After compacting, the new values overwrite the stale slots they land on, and the loop
		// above clears only the rest. Example: capacity 10, aStart=6, aEnd=8, length=3: two
		// elements move to slots 0-1, new values fill 2-4, slots 5-7 are cleared.
		System.arraycopy(values, offset, aValues, aEnd, length);
		aEnd += length;
		return this;
	}

	/**
	 * entfernt das Element an der Position <code>pos</code>.
	 * @param pos
	 * @return das entfernte Element
	 */
	public T remove(int pos)
	{
		final int offset = aStart + pos;
		final Object value = aValues[offset];
		// Removing the first element only advances aStart; any other position shifts the following
		// elements left by one.
		if (offset == aStart)
		{
			aStart++;
			aValues[aStart-1] = null;
		}
		else
		{
			System.arraycopy(aValues, offset + 1, aValues, offset, aEnd - offset - 1);
			aValues[--aEnd] = null;
		}
		return (T)value;
	}
	
	/**
	 * Setzt die Größe des Arrays.
	 * <p>
	 * Ist die Größe größer, als die bisherige, wird der Platz am Ende des Arrays
	 * reserviert, so daß set(...) eingesetzt werden kann.<br>
	 * </p>
	 * @param size die gewünschte Größe
	 */
	public void setSize(int size)
	{
		if (aEnd - aStart == size) return;
		final Object[] values = aValues;
		// Growing past the backing array's end either allocates exactly size slots or, if the
		// capacity suffices, moves the elements to slot 0.
		if (aStart + size > values.length)
		{
			if (size >= values.length)
			{
				// ok, ist immer noch größer als bisher gewollt
				final Object[] newValues = new Object[size];
				System.arraycopy(values, aStart, newValues, 0, aEnd - aStart);
				aValues = newValues;
			}
			else
			{
				// Alles nach vorn verschieben
				System.arraycopy(values, aStart, values, 0, aEnd - aStart);
				// Here size exceeds the element count, so the loop clears from the old count to
				// the old end and the added positions read as null.
				for (int i = Math.min(aStart + size, aEnd - aStart); i < aEnd; ++i) {
					aValues[i] = null;
				}
			}
			aStart = 0;
			aEnd = size;
		}
		else
		{
			// Shrinking nulls the dropped slots so they hold no references.
			if (aStart + size < aEnd)
			{
				for (int i = aStart + size; i < aEnd; ++i) {
					aValues[i] = null;
				}
			}
			aEnd = aStart + size;
		}
	}
}
