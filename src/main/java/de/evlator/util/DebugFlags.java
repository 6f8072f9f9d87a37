package de.evlator.util;

/**
 * All flags start false, as Java does for static booleans, and are plain non-volatile fields, so a
 * change on one thread is not guaranteed to be seen by another.
 */
public class DebugFlags
{
	/**
	 * try to be as clean as possible.
	 * everything, which refers to this flag should be removed in a release build...
	 */
	public static boolean DEBUG;

	/**
	 * Dump http urls
	 */
	public static boolean HTTPCLIENT_URL;

	/**
	 * Dump http cookies
	 */
	public static boolean HTTPCLIENT_COOKIES;

	/**
	 * Dump http post data
	 */
	public static boolean HTTPCLIENT_POST_DATA;

	/**
	 * Dump webview progress events
	 */
	public static boolean WEBVIEW_CLIENT_PROGRESS;

	/**
	 * Dump the url of webview.onPageFinished()
	 */
	public static boolean WEBVIEW_CLIENT_URL;

	/**
	 * Dump the url of webview.loadUrl(...)
	 */
	public static boolean WEBVIEW_LOAD_URL;

	/**
	 * Dump the url of webview.reload()
	 */
	public static boolean WEBVIEW_RELOAD;

	/**
	 * Dump webview cookies
	 */
	public static boolean WEBVIEW_COOKIES;

	/**
	 * Dump registrations of views for analytics
	 */
	public static boolean ANALYTICS_REGISTRATION;

	/**
	 * Dump analytics tracking events
	 */
	public static boolean ANALYTICS_TRACKING;

}
