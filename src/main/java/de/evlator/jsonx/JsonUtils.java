package de.evlator.jsonx;

import org.json.JSONObject;

public final class JsonUtils
{
	private JsonUtils()
	{
	}

	/**
	 * Unlike {@link JSONObject#optString(String)}, a missing key or a JSON null gives null.
	 */
	public static String optString(final JSONObject object, final String name)
	{
		final Object value = object == null ? null : object.opt(name);
		return value == null || value == JSONObject.NULL ? null : value.toString();
	}
}
