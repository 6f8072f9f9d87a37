package de.evlator.jsonx;

/**
 * Thrown when JSON text is malformed or a reader/stringer is used out of order.
 */
public class JsonException extends Exception
{
	public JsonException(final String message)
	{
		super(message);
	}
}
