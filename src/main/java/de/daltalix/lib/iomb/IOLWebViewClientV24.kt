/*
 * Forwards client-certificate requests, request interception and URL-loading decisions, in both
 * the String and WebResourceRequest forms, to the optional userWebViewClient kept by the base
 * class. With no user client set, interception yields null and URL overriding yields false, so the
 * WebView handles the load itself.
 */
package de.daltalix.lib.iomb

import android.content.Context
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

class IOLWebViewClientV24(context: Context) : IOLWebView.IOLWebViewClientBase(context) {
    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
        userWebViewClient?.onReceivedClientCertRequest(view, request)
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return userWebViewClient?.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Comparing with true turns a null result from a missing client into false.
        return userWebViewClient?.shouldOverrideUrlLoading(view, url) == true
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return userWebViewClient?.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return userWebViewClient?.shouldOverrideUrlLoading(view,request) == true
    }
}
