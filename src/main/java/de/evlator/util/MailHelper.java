package de.evlator.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens the user's mail app for a <code>mailto:</code> link.
 */
public final class MailHelper
{
	private MailHelper()
	{
	}

	/**
	 * Starts a chooser of mail apps with the recipients, subject and body of <code>mailtoUri</code>.
	 *
	 * @return false if the link is no mailto link or no app can send mail
	 */
	public static boolean sendMail(final Context context, final String mailtoUri)
	{
		if (context == null || mailtoUri == null || !MailTo.isMailTo(mailtoUri)) return false;

		final MailTo mailTo = MailTo.parse(mailtoUri);
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		if (!TextUtils.isEmpty(mailTo.getTo())) intent.putExtra(Intent.EXTRA_EMAIL, mailTo.getTo().split(","));
		if (!TextUtils.isEmpty(mailTo.getCc())) intent.putExtra(Intent.EXTRA_CC, mailTo.getCc().split(","));
		if (mailTo.getSubject() != null) intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
		if (mailTo.getBody() != null) intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

		final Intent chooser = Intent.createChooser(intent, null);
		if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(chooser);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			Log.e("MailHelper", e);
			return false;
		}
	}
}
