package de.evlator.ui

import de.evlator.rezepte.AnalyticsHelper

/**
 * Listener for the privacy page: once a page has loaded, it tells the page whether tracking is
 * on, so the page's own switch (whose links are `pit://setTrackingStatus/0|1`) shows the app's
 * setting. The call is made only if the page defines `setTrackingStatus`.
 */
class PrivacyWebViewHelper : WebView.SecondaryEventListener {

    override fun onPageFinished(webView: WebView, url: String) {
        val status = if (AnalyticsHelper.isTrackingEnabled(webView.context)) 1 else 0
        webView.evaluateJavascript("if (typeof setTrackingStatus === 'function') { setTrackingStatus($status); }", null)
    }
}
