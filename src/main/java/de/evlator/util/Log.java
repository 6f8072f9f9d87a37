package de.evlator.util;

/**
 * Thin wrapper around {@link android.util.Log}: a message is written only when its priority is at
 * least {@link #LOGLEVEL_MINIMUM}. The tag may be a String, a Class (its simple name) or any other
 * object (the simple name of its class).
 */
public final class Log
{
	private static final int VERBOSE = android.util.Log.VERBOSE;
	private static final int DEBUG = android.util.Log.DEBUG;
	private static final int WARN = android.util.Log.WARN;
	private static final int ERROR = android.util.Log.ERROR;

	/**
	 * Lowest priority written; the app raises it at start-up.
	 */
	public static int LOGLEVEL_MINIMUM = VERBOSE;

	private Log()
	{
	}

	private static String tagOf(final Object tag)
	{
		if (tag == null) return "null";
		if (tag instanceof String) return (String) tag;
		if (tag instanceof Class) return ((Class<?>) tag).getSimpleName();
		return tag.getClass().getSimpleName();
	}

	private static void write(final int priority, final Object tag, final String msg, final Throwable t)
	{
		if (priority < LOGLEVEL_MINIMUM) return;
		String text = msg == null ? "" : msg;
		if (t != null) text = text.isEmpty() ? android.util.Log.getStackTraceString(t) : text + '\n' + android.util.Log.getStackTraceString(t);
		android.util.Log.println(priority, tagOf(tag), text);
	}

	public static void v(final Object tag, final String msg)
	{
		write(VERBOSE, tag, msg, null);
	}

	public static void d(final Object tag, final String msg)
	{
		write(DEBUG, tag, msg, null);
	}

	public static void w(final Object tag, final String msg)
	{
		write(WARN, tag, msg, null);
	}

	public static void e(final Object tag, final String msg)
	{
		write(ERROR, tag, msg, null);
	}

	public static void e(final Object tag, final String msg, final Throwable t)
	{
		write(ERROR, tag, msg, t);
	}

	public static void e(final Object tag, final Throwable t)
	{
		write(ERROR, tag, t == null ? null : t.getMessage(), t);
	}
}
