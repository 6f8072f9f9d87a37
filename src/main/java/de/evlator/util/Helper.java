/*
 * Static helpers shared across the app: constant empty values, small string and varargs utilities,
 * and Android calls for links, toasts and foreground checks. The Android-facing methods get their
 * Context from ContextProvider rather than taking one as a parameter. Lookup failures and odd
 * inputs are answered with null, false or an unchanged value instead of an exception, except where
 * the JDK or Android calls themselves throw.
 */
package de.evlator.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.util.PlatformVersion;

import de.evlator.rezepte.ContextProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Helper
{
	public static final String EMPTY_STRING = "";
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * returns the first not null object of <code>elements</code>. 
	 * If no object is not null, null will be returned. 
	 * @param elements
	 * @return the first not null object or null
	 */
	public static<T> T selectNotNull(final T... elements)
	{
		// Returns null both when every element is null and when no arguments are given.
		for (final T element : elements)
		{
			if (element != null) return element;
		}
		return null;
	}

	private static int countCharIn(final String value, final char ch)
	{
		int result = 0;
		int pos = value.indexOf(ch);
		while (pos != -1)
		{
			result++;
			pos = value.indexOf(ch, pos + 1);
		}
		return result;
	}

	public static String[] split(final String value, final char ch)
	{
		// One more part than separators keeps empty pieces; e.g. "a," with ',' gives parts=2, the
		// first pass takes substring(0,1)="a", then lastPos becomes -1 and the second pass takes
		// substring(2,2)="".
		final int parts = countCharIn(value, ch) + 1;
		final String[] result = new String[parts];
		int pos = 0;
		int lastPos = value.indexOf(ch);
		for (int i = 0; i < parts; ++i)
		{
			result[i] = value.substring(pos, lastPos != -1? lastPos: value.length());
			pos = lastPos + 1;
			lastPos = value.indexOf(ch, pos);
		}
		return result;
	}

	public static Map<String, String> toMap(final String... values)
	{
		// An odd count cannot be paired and yields null; a repeated key keeps the value of its
		// last pair.
		if (values.length % 2 != 0) return null;
		final Map<String, String> result = new HashMap<>();
		for (int i = 0; i < values.length; i += 2)
		{
			result.put(values[i], values[i + 1]);
		}
		return result;
	}

	public static void onExternalLink(final String url)
	{
		if (!TextUtils.isEmpty(url))
		{
			final Context ctx = ContextProvider.getAnyContext();
			try
			{
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.putExtra("com.android.browser.application_id", ctx.getPackageName());
				ctx.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// When no app can open the URL, the user gets a short toast and the error is
				// logged instead of the exception escaping.
				Toast.makeText(ctx, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
				Log.e("Helper", e);
			}
		}
	}

	public static void showToast(final String text)
	{
		if (!TextUtils.isEmpty(text))
		{
			Toast.makeText(ContextProvider.getContext(), text, Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isInForeground()
	{
		final Context ctx = ContextProvider.getAnyContext();
		// A locked screen always counts as not in the foreground, before any process list is read.
		if (((KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) return false;
		// checken, ob unsere Activity im Vordergrund ist.
		if (!PlatformVersion.isAtLeastLollipop()) SystemClock.sleep(10);
		final int pid = android.os.Process.myPid();
		final List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (appProcesses != null)
		{
			for (final ActivityManager.RunningAppProcessInfo info : appProcesses)
			{
				if (info.pid == pid)
				{
					// Only this process's own entry, matched by pid, decides; a null list or a
					// missing entry gives false.
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * calculates the optimal size for a growing byte array, depending on 2^m-overhead.
	 *
	 * @param currentSize the current size of the array
	 * @return the new optimal size for the growing array
	 */
	public static int idealByteArraySize(final int currentSize)
	{
		if (currentSize > 0)
		{
			final int power = 4;
			for (int i = power; i < 32; ++i)
			{
				// power of two minus a 12 byte overhead
				final int heapSize = (1 << i) - 12;
				// Returns the first value of the form 2^i minus 12 that fits, starting at i=4;
				// e.g. 5 gives 20 and 100 gives 116, while zero or negative sizes come back
				// unchanged.
				if (currentSize <= heapSize) return heapSize;
			}
		}
		return currentSize;
	}
}
