package de.evlator.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.fragment.app.FragmentActivity;

import de.evlator.cmp.CMPWrapper;
import de.evlator.rezepte.AnalyticsHelper;
import de.evlator.util.Log;
import de.evlator.util.MailHelper;

import java.util.List;

public class WebView extends android.webkit.WebView {
	/**
	 * Optional; the client reads it on every finished page.
	 */
	private SecondaryEventListener secondaryEventListener;

	public WebView(Context context) {
		this(context, null);
	}

	public WebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.WHITE);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		final WebSettings settings = getSettings();
		if (null != settings) {
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(false);
			settings.setNeedInitialFocus(false);
			settings.setDomStorageEnabled(true);
		}

		// The nested client carries the listener, command and link handling below; setting another
		// client drops all of it.
		setWebViewClient(new WebViewClient());
	}

	public SecondaryEventListener getSecondaryEventListener() {
		return secondaryEventListener;
	}

	public void setSecondaryEventListener(SecondaryEventListener secondaryEventListener) {
		this.secondaryEventListener = secondaryEventListener;
	}

	public interface SecondaryEventListener {
		public void onPageFinished(final WebView webView, final String url);
	}

	public static class WebViewClient extends android.webkit.WebViewClient {

		public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
		    // A non-null response replaces the network request, so any URL ending in /favicon.ico
		    // gets an empty body with empty MIME type and encoding.
		    if (url.endsWith("/favicon.ico")) {
		        return new WebResourceResponse("", "", null);
            } else {
		        return super.shouldInterceptRequest(view, url);
            }
        }

		public void onPageFinished(android.webkit.WebView view, String url) {
			// Only this subclass has a listener; plain WebViews using this client go straight to
			// the base call.
			if (view instanceof WebView) {
				final WebView webView = (WebView) view;
				final SecondaryEventListener secondaryEventListener = webView.getSecondaryEventListener();
				if (null != secondaryEventListener) {
					secondaryEventListener.onPageFinished(webView, url);
				}
			}
			super.onPageFinished(view, url);
		}

		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, final String url) {

			// Returning false lets the WebView load empty URLs and about:blank itself; every other
			// path returns true.
			if (TextUtils.isEmpty(url) || "about:blank".equals(url)) {

				return false;
			}

			final Context context = view.getContext();

			// app-internal commands; repeated calls within the jump tap timeout are ignored
			if (url.startsWith("pit://")) {
				view.stopLoading();

				final long time = SystemClock.elapsedRealtime();
				// mTime starts at zero and belongs to the client, so all WebViews sharing one
				// client share the debounce. Example: a command at 10,000 ms sets mTime, and a
				// repeat before 10,000 ms plus the jump tap timeout does nothing but is still
				// swallowed.
				if (time > (this.mTime + ViewConfiguration.getJumpTapTimeout())) {
					this.mTime = time;

                    if (url.equals("pit://setTrackingStatus/0")) {

                        AnalyticsHelper.setTrackingEnabled(context, false);
                    } else if (url.equals("pit://setTrackingStatus/1")) {

                        AnalyticsHelper.setTrackingEnabled(context, true);
                    } else if (url.equals("pit://openCmp/")) {

                        // The consent tool needs a FragmentActivity; from any other context this
                        // command does nothing.
                        if (context instanceof FragmentActivity) {

                            CMPWrapper.showConsentToolNative((FragmentActivity) context);
                        }
                    } else if (url.equals("pit://contactEatClubEvents")) {

                        MailHelper.sendMail(context, "mailto:events@mail.example?subject=Eat%20Club%20Events&body=Meine%20Anfrage%20an%20das%20Eat%20Club%20Team%3A%0A");
                    }
				}

				return true;
			}

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra("com.android.browser.application_id", context.getPackageName());

			try {
				final PackageManager packageManager = context.getPackageManager();
				// Matching broadcast receivers take precedence: if any exist, the VIEW intent is
				// broadcast and no activity is started. A failed query is logged and falls through
				// to starting an activity.
				final List<ResolveInfo> resolveList = packageManager.queryBroadcastReceivers(intent, 0);
				if (null != resolveList && !resolveList.isEmpty()) {
					context.sendBroadcast(intent);
					return true;
				}
			} catch (final Throwable e) {
				Log.e(this, e);
			}

			try {
				context.startActivity(intent);
			} catch (final Throwable e) {
				Log.e(this, e);
			}

			// Even after a failed start the WebView is told the URL was handled, so it never
			// navigates there itself.
			return true;
		}

		private long mTime;
	}
}
