package de.evlator.jsonx;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * Reads JSON text one token at a time.
 * <p>
 * The <code>opt</code> methods never fail on a value of another type: they consume that value and
 * give the default (or false for {@link #optBeginObject()} / {@link #optBeginArray()}), so a loop
 * over an array or object always moves on. They consume nothing at the end of an array, an object
 * or the input. Malformed text throws a {@link JsonException}.
 * </p>
 */
public class JsonReader
{
	private static final int EMPTY_DOCUMENT = 0;
	private static final int NONEMPTY_DOCUMENT = 1;
	private static final int EMPTY_ARRAY = 2;
	private static final int NONEMPTY_ARRAY = 3;
	private static final int EMPTY_OBJECT = 4;
	private static final int DANGLING_NAME = 5;
	private static final int NONEMPTY_OBJECT = 6;

	private final String aText;
	private int aPos;
	private int[] aStack = new int[16];
	private int aDepth = 1;

	public JsonReader(final String text)
	{
		aText = text == null ? "" : text;
		aStack[0] = EMPTY_DOCUMENT;
	}

	private JsonException error(final String message)
	{
		return new JsonException(message + " at " + aPos);
	}

	private int skipWhitespace(int pos)
	{
		final String text = aText;
		while (pos < text.length())
		{
			final char c = text.charAt(pos);
			if (c != ' ' && c != '\n' && c != '\r' && c != '\t') break;
			pos++;
		}
		return pos;
	}

	/**
	 * @return the position where the next value (or name) starts, past a separating comma, without
	 * consuming anything
	 */
	private int peekPosition() throws JsonException
	{
		int pos = skipWhitespace(aPos);
		final int context = aStack[aDepth - 1];
		if ((context == NONEMPTY_ARRAY || context == NONEMPTY_OBJECT) && pos < aText.length())
		{
			final char c = aText.charAt(pos);
			if (c == ',') pos = skipWhitespace(pos + 1);
			else if (c != (context == NONEMPTY_ARRAY ? ']' : '}')) throw error("',' expected");
		}
		return pos;
	}

	/**
	 * @return the first char of the next value, or 0 when the current array, object or input has
	 * no more values
	 */
	private char peekValue() throws JsonException
	{
		final int context = aStack[aDepth - 1];
		if (context == EMPTY_OBJECT || context == NONEMPTY_OBJECT) throw error("name expected");
		if (context == NONEMPTY_DOCUMENT) return 0;
		final int pos = peekPosition();
		if (pos >= aText.length())
		{
			if (context == DANGLING_NAME || context == EMPTY_ARRAY || context == NONEMPTY_ARRAY) throw error("unexpected end of input");
			return 0;
		}
		final char c = aText.charAt(pos);
		if (c == ']' && (context == EMPTY_ARRAY || context == NONEMPTY_ARRAY)) return 0;
		return c;
	}

	/**
	 * Moves to the start of the next value and marks it consumed in the enclosing context.
	 */
	private char beginValue() throws JsonException
	{
		final char c = peekValue();
		if (c == 0) throw error("no value");
		aPos = peekPosition();
		final int context = aStack[aDepth - 1];
		if (context == EMPTY_ARRAY) aStack[aDepth - 1] = NONEMPTY_ARRAY;
		else if (context == DANGLING_NAME) aStack[aDepth - 1] = NONEMPTY_OBJECT;
		else if (context == EMPTY_DOCUMENT) aStack[aDepth - 1] = NONEMPTY_DOCUMENT;
		return c;
	}

	private void push(final int context)
	{
		if (aDepth == aStack.length) aStack = Arrays.copyOf(aStack, aDepth * 2);
		aStack[aDepth++] = context;
	}

	/**
	 * @return true if the current array or object has another entry (or the input another value)
	 */
	public boolean hasNext() throws JsonException
	{
		final int context = aStack[aDepth - 1];
		if (context == EMPTY_OBJECT || context == NONEMPTY_OBJECT)
		{
			final int pos = peekPosition();
			if (pos >= aText.length()) throw error("unexpected end of input");
			return aText.charAt(pos) != '}';
		}
		return peekValue() != 0;
	}

	@NonNull
	public String nextName() throws JsonException
	{
		final int context = aStack[aDepth - 1];
		if (context != EMPTY_OBJECT && context != NONEMPTY_OBJECT) throw error("name not expected");
		aPos = peekPosition();
		if (aPos >= aText.length() || aText.charAt(aPos) != '"') throw error("name expected");
		final String name = readString();
		aPos = skipWhitespace(aPos);
		if (aPos >= aText.length() || aText.charAt(aPos) != ':') throw error("':' expected");
		aPos++;
		aStack[aDepth - 1] = DANGLING_NAME;
		return name;
	}

	/**
	 * Enters the next value if it is an object; otherwise consumes it.
	 *
	 * @return true if an object was entered
	 */
	public boolean optBeginObject() throws JsonException
	{
		final char c = peekValue();
		if (c == 0) return false;
		if (c != '{')
		{
			skipValue();
			return false;
		}
		beginValue();
		aPos++;
		push(EMPTY_OBJECT);
		return true;
	}

	/**
	 * Enters the next value if it is an array; otherwise consumes it.
	 *
	 * @return true if an array was entered
	 */
	public boolean optBeginArray() throws JsonException
	{
		final char c = peekValue();
		if (c == 0) return false;
		if (c != '[')
		{
			skipValue();
			return false;
		}
		beginValue();
		aPos++;
		push(EMPTY_ARRAY);
		return true;
	}

	/**
	 * Skips the entries left in the current object, then leaves it.
	 */
	public void endObject() throws JsonException
	{
		if (aStack[aDepth - 1] == DANGLING_NAME) skipValue();
		final int context = aStack[aDepth - 1];
		if (context != EMPTY_OBJECT && context != NONEMPTY_OBJECT) throw error("not in an object");
		while (hasNext())
		{
			nextName();
			skipValue();
		}
		aPos = peekPosition() + 1;
		aDepth--;
	}

	/**
	 * Skips the values left in the current array, then leaves it.
	 */
	public void endArray() throws JsonException
	{
		final int context = aStack[aDepth - 1];
		if (context != EMPTY_ARRAY && context != NONEMPTY_ARRAY) throw error("not in an array");
		while (hasNext()) skipValue();
		aPos = peekPosition() + 1;
		aDepth--;
	}

	/**
	 * Consumes the next value, whatever its type.
	 */
	public void skipValue() throws JsonException
	{
		final char c = beginValue();
		if (c == '{')
		{
			aPos++;
			push(EMPTY_OBJECT);
			endObject();
		}
		else if (c == '[')
		{
			aPos++;
			push(EMPTY_ARRAY);
			endArray();
		}
		else if (c == '"') readString();
		else readLiteral();
	}

	/**
	 * @return the next value if it is a string, else <code>defaultValue</code> (the value is
	 * consumed either way)
	 */
	public String optString(final String defaultValue) throws JsonException
	{
		final char c = peekValue();
		if (c == 0) return defaultValue;
		if (c != '"')
		{
			skipValue();
			return defaultValue;
		}
		beginValue();
		return readString();
	}

	/**
	 * @return the next value if it is a number within the int range (fractions are cut), else
	 * <code>defaultValue</code> (the value is consumed either way)
	 */
	public int optInt(final int defaultValue) throws JsonException
	{
		final char c = peekValue();
		if (c == 0) return defaultValue;
		if (c != '-' && (c < '0' || c > '9'))
		{
			skipValue();
			return defaultValue;
		}
		beginValue();
		final String literal = readLiteral();
		try
		{
			final double value = Double.parseDouble(literal);
			if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) return defaultValue;
			return (int) value;
		}
		catch (NumberFormatException e)
		{
			throw error("malformed number " + literal);
		}
	}

	/**
	 * @return the next value if it is <code>true</code> or <code>false</code>, else
	 * <code>defaultValue</code> (the value is consumed either way)
	 */
	public boolean optBoolean(final boolean defaultValue) throws JsonException
	{
		final char c = peekValue();
		if (c == 0) return defaultValue;
		if (c != 't' && c != 'f')
		{
			skipValue();
			return defaultValue;
		}
		beginValue();
		final String literal = readLiteral();
		if ("true".equals(literal)) return true;
		if ("false".equals(literal)) return false;
		throw error("unexpected " + literal);
	}

	/**
	 * Reads a number, <code>true</code>, <code>false</code> or <code>null</code> at aPos.
	 */
	private String readLiteral() throws JsonException
	{
		final int start = aPos;
		final String text = aText;
		while (aPos < text.length())
		{
			final char c = text.charAt(aPos);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || c == '-' || c == '+' || c == '.' || c == 'E') aPos++;
			else break;
		}
		final String literal = text.substring(start, aPos);
		if (literal.isEmpty()) throw error("unexpected character");
		final char first = literal.charAt(0);
		if (first == '-' || (first >= '0' && first <= '9'))
		{
			try
			{
				Double.parseDouble(literal);
			}
			catch (NumberFormatException e)
			{
				throw error("malformed number " + literal);
			}
		}
		else if (!"true".equals(literal) && !"false".equals(literal) && !"null".equals(literal)) throw error("unexpected " + literal);
		return literal;
	}

	/**
	 * Reads a quoted string starting at aPos.
	 */
	private String readString() throws JsonException
	{
		final String text = aText;
		int pos = aPos + 1;
		StringBuilder builder = null;
		int start = pos;
		while (true)
		{
			if (pos >= text.length()) throw error("unterminated string");
			final char c = text.charAt(pos++);
			if (c == '"') break;
			if (c != '\\') continue;

			if (builder == null) builder = new StringBuilder();
			builder.append(text, start, pos - 1);
			if (pos >= text.length()) throw error("unterminated string");
			final char e = text.charAt(pos++);
			switch (e)
			{
				case 'n': builder.append('\n'); break;
				case 'r': builder.append('\r'); break;
				case 't': builder.append('\t'); break;
				case 'b': builder.append('\b'); break;
				case 'f': builder.append('\f'); break;
				case 'u':
					if (pos + 4 > text.length()) throw error("unterminated escape");
					try
					{
						builder.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					}
					catch (NumberFormatException ex)
					{
						throw error("malformed escape");
					}
					pos += 4;
					break;
				case '"': case '\\': case '/': builder.append(e); break;
				default: throw error("malformed escape");
			}
			start = pos;
		}
		aPos = pos;
		if (builder == null) return text.substring(start, pos - 1);
		return builder.append(text, start, pos - 1).toString();
	}
}
