/*
 * A stack of context codes, one per open array or object, decides before each value whether a
 * comma is written and whether the value is allowed at all; depth zero is the top level, where
 * aStarted admits a single value. open pushes a context and writes the bracket, close pops it
 * after checking the bracket kind, and name marks the object as waiting for a value so the next
 * value completes the pair. Output goes straight into the given StringBuilder, and toString
 * returns the text written so far.
 */
package de.evlator.jsonx;

/**
 * Writes JSON text into a StringBuilder. Every call returns this, so calls can be chained; a call
 * out of order (a value where a name is needed, an unbalanced end) throws a {@link JsonException}.
 */
public class JsonStringer
{
	/**
	 * Codes start at 1 so that top() can use 0 for the top level, before any container is open.
	 */
	private static final int EMPTY_ARRAY = 1;
	private static final int NONEMPTY_ARRAY = 2;
	private static final int EMPTY_OBJECT = 3;
	private static final int DANGLING_NAME = 4;
	private static final int NONEMPTY_OBJECT = 5;

	private final StringBuilder aOut;
	private int[] aStack = new int[16];
	private int aDepth;
	private boolean aStarted;

	public JsonStringer()
	{
		this(new StringBuilder());
	}

	public JsonStringer(final StringBuilder out)
	{
		aOut = out;
	}

	private int top()
	{
		return aDepth == 0 ? 0 : aStack[aDepth - 1];
	}

	/**
	 * In an array the first value turns EMPTY_ARRAY into NONEMPTY_ARRAY and every later one is
	 * preceded by a comma; after a name the value completes the pair; in an object with no pending
	 * name it throws.
	 */
	private void beforeValue() throws JsonException
	{
		switch (top())
		{
			case 0:
				if (aStarted) throw new JsonException("only one top-level value allowed");
				aStarted = true;
				break;
			case EMPTY_ARRAY:
				aStack[aDepth - 1] = NONEMPTY_ARRAY;
				break;
			case NONEMPTY_ARRAY:
				aOut.append(',');
				break;
			case DANGLING_NAME:
				aStack[aDepth - 1] = NONEMPTY_OBJECT;
				break;
			default:
				throw new JsonException("name expected before value");
		}
	}

	private JsonStringer open(final int context, final char ch) throws JsonException
	{
		beforeValue();
		// The stack doubles when full: reaching depth 16 grows it to 32.
		if (aDepth == aStack.length) aStack = java.util.Arrays.copyOf(aStack, aDepth * 2);
		aStack[aDepth++] = context;
		aOut.append(ch);
		return this;
	}

	private JsonStringer close(final int empty, final int nonEmpty, final char ch) throws JsonException
	{
		final int context = top();
		// A bracket that doesn't match the open container, or one at top level where top() is 0,
		// throws before anything is written.
		if (context != empty && context != nonEmpty) throw new JsonException("nesting problem");
		aDepth--;
		aOut.append(ch);
		return this;
	}

	public JsonStringer beginObject() throws JsonException
	{
		return open(EMPTY_OBJECT, '{');
	}

	public JsonStringer endObject() throws JsonException
	{
		return close(EMPTY_OBJECT, NONEMPTY_OBJECT, '}');
	}

	public JsonStringer beginArray() throws JsonException
	{
		return open(EMPTY_ARRAY, '[');
	}

	public JsonStringer endArray() throws JsonException
	{
		return close(EMPTY_ARRAY, NONEMPTY_ARRAY, ']');
	}

	public JsonStringer name(final String name) throws JsonException
	{
		if (name == null) throw new JsonException("name must not be null");
		final int context = top();
		// The comma goes before the name: beginObject().name("a").value(1).name("b") writes
		// {"a":1,"b":. Two names in a row find DANGLING_NAME and throw.
		if (context == NONEMPTY_OBJECT) aOut.append(',');
		else if (context != EMPTY_OBJECT) throw new JsonException("nesting problem");
		aStack[aDepth - 1] = DANGLING_NAME;
		string(name);
		aOut.append(':');
		return this;
	}

	/**
	 * Writes a string, or JSON null for null.
	 */
	public JsonStringer value(final String value) throws JsonException
	{
		beforeValue();
		if (value == null) aOut.append("null");
		else string(value);
		return this;
	}

	public JsonStringer value(final int value) throws JsonException
	{
		beforeValue();
		aOut.append(value);
		return this;
	}

	public JsonStringer value(final boolean value) throws JsonException
	{
		beforeValue();
		aOut.append(value);
		return this;
	}

	private void string(final String value)
	{
		aOut.append('"');
		for (int i = 0, n = value.length(); i < n; i++)
		{
			final char c = value.charAt(i);
			switch (c)
			{
				case '"': aOut.append("\\\""); break;
				case '\\': aOut.append("\\\\"); break;
				case '\n': aOut.append("\\n"); break;
				case '\r': aOut.append("\\r"); break;
				case '\t': aOut.append("\\t"); break;
				case '\b': aOut.append("\\b"); break;
				case '\f': aOut.append("\\f"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') aOut.append(String.format("\\u%04x", (int) c));
					else aOut.append(c);
			}
		}
		aOut.append('"');
	}

	@Override
	public String toString()
	{
		return aOut.toString();
	}
}
