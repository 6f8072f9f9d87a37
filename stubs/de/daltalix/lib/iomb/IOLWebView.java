// Stand-in for the audience-measurement SDK (IOLWebView): its WebViewClient base, which hands the page events on to the app's own client.
package de.daltalix.lib.iomb;

import android.content.Context;
import android.webkit.WebViewClient;

public class IOLWebView {
    public static class IOLWebViewClientBase extends WebViewClient {
        private WebViewClient userWebViewClient;

        public IOLWebViewClientBase(Context context) {
        }

        public WebViewClient getUserWebViewClient() {
            return userWebViewClient;
        }

        public void setUserWebViewClient(WebViewClient client) {
            userWebViewClient = client;
        }
    }
}
