/*
 * Builds a readable, newline-separated summary of the device model, manufacturer, Android release
 * with API level, and the app's version name and code. Each text value passes through a private
 * trim helper that turns null or blank strings into null, so those lines are skipped instead of
 * printed empty. If the package lookup fails, only the version line is left out; the method
 * returns null when no line at all was produced.
 */
package de.evlator.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class DeviceInfoUtil
{
	private DeviceInfoUtil()
	{
	}

	/**
	 * Returns some device informations.<br /> e.g.<br /> Modell: HTC One<br /> Hersteller: HTC<br /> Android: 5.1 (API 22)<br />
	 * App Version: 1.6.0 (570)
	 *
	 * @return the informations
	 */
	public static String getAllInfo(Context ctx)
	{
		StringBuilder sb = new StringBuilder();

		String s = trim(android.os.Build.MODEL);
		if (s != null)
		{
			sb.append("Modell: ").append(s).append('\n');
		}
		s = trim(android.os.Build.MANUFACTURER);
		if (s != null)
		{
			sb.append("Hersteller: ").append(s).append('\n');
		}
		s = trim(android.os.Build.VERSION.RELEASE);
		if (s != null)
		{
			sb.append("Android: ").append(s).append(" (API ").append(android.os.Build.VERSION.SDK_INT).append(")\n");
		}

		try
		{
			PackageInfo pkginfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			if (pkginfo != null)
			{
				sb.append("App Version: ");
				s = trim(pkginfo.versionName);
				if (s != null)
				{
					sb.append(s).append(" (").append(pkginfo.versionCode).append(")\n");
				}
				else
				{
					sb.append(pkginfo.versionCode).append('\n');
				}
			}
		}
		catch (Throwable e)
		{
			// nicht schlimm, dann geben wir eben kein App-Version an
		}

		// Every appended line ends with '\n', so cutting the last character drops only the final
		// newline.
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
	}

	private static String trim(String str)
	{
		if (str != null)
		{
			str = str.trim();
			if (str.length() > 0)
			{
				return str;
			}
		}
		return null;
	}
}
