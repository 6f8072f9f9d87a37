package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import de.lorvanix.eatclub.R
import de.evlator.data.ExternalContent
import de.evlator.data.StaticPage
import de.evlator.ui.PrivacyWebViewHelper

class WebViewFragment : AbstractFragment() {

    private var externalContent: ExternalContent? = null
    private var staticPage: StaticPage? = null

    init {
        // Set in the initializer so every instance has its tracking tag before any lifecycle
        // callback runs.
        TAG_TRACKING = "/WebView"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // retrieve content information from saved instance or arguments captured using newInstance()
        val extContLoader = ExternalContent::class.java.classLoader

        val staticPageLoader = StaticPage::class.java.classLoader

        // Saved state wins over arguments, because updateContent() can replace the content after
        // creation and onSaveInstanceState() stores the current values.
        if (savedInstanceState != null) {
            // The class loader is switched before each read so the parcelable of that class can be
            // unpacked.
            savedInstanceState.classLoader = extContLoader
            externalContent = savedInstanceState.getParcelable(ARG_EXTERNAL_CONTENT)
            savedInstanceState.classLoader = staticPageLoader
            staticPage = savedInstanceState.getParcelable(ARG_STATIC_PAGE)
        } else if (arguments != null) {
            arguments!!.classLoader = extContLoader
            externalContent = arguments!!.getParcelable(ARG_EXTERNAL_CONTENT)
            arguments!!.classLoader = staticPageLoader
            staticPage = arguments!!.getParcelable(ARG_STATIC_PAGE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // save information to bundle so content is available after configuration changes
        if (externalContent != null) {
            outState.putParcelable(ARG_EXTERNAL_CONTENT, externalContent)
        }

        if (staticPage != null) {
            outState.putParcelable(ARG_STATIC_PAGE, staticPage)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_privacy, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        // prepare webview
        val webView = layout.findViewById<View>(R.id.webview) as? de.evlator.ui.WebView
        // Only a de.evlator.ui.WebView gets the privacy listener; any other view type is left
        // unchanged.
        webView?.setSecondaryEventListener(PrivacyWebViewHelper())
    }

    override fun onDestroyView() {
        // reset webview
        val webView = view?.findViewById<View>(R.id.webview) as? WebView
        // Loading a blank page stops the current page while the view still exists.
        webView?.loadUrl("about:blank")

        // finally set navigation back to main
        if (this.externalContent != null) {
            // External content resets navigation to the main menu with its content id. A static
            // page uses its own nav id, and if both are set the static page call runs last.
            coreActivity?.setNavigationItemSelected(Constants.MENU_MAIN_ID, this.externalContent!!.contentId, false, false)
        }

        if (this.staticPage != null) {
            coreActivity?.setNavigationItemSelected(this.staticPage!!.navResId, null, false, false)
        }

        // Called last so the view is still reachable above.
        super.onDestroyView()
    }

    /**
     * Gets the identifier for the shared-element-transition of the main view.
     */
    override val transitionMainName: String get() {
        // With no tag set this yields "null_main".
        return "${tag}_main"
    }

    /**
     * Updates the fragment to show the specified content.
     *
     * @param externalContent Optional external content to be displayed.
     * @param staticPage Optional static content to be displayed.
     */
    fun updateContent(externalContent: ExternalContent? = null, staticPage: StaticPage? = null) {
        // Calling with no arguments clears both fields. A refresh happens only when a value
        // differs by equality.
        var needsRefresh = false

        // handle external content items
        if (this.externalContent != externalContent) {
            this.externalContent = externalContent
            needsRefresh = true
        }

        // handle static pages
        if (staticPage != this.staticPage) {
            this.staticPage = staticPage
            needsRefresh = true
        }

        // refresh if necessary
        if (needsRefresh) {
            onRefresh()
        }
    }

    /**
     * Refreshes the web view with the current content and updates the navigation and the toolbar title.
     */
    override fun onRefresh() {
        super.onRefresh()

        // await view initialization and get main resources
        val webView = this.view?.findViewById<View>(R.id.webview) as? WebView ?: return

        // update content
        if (this.staticPage != null || this.externalContent != null) {
            // initialize control flags
            var url: String? = null
            // Stays -1 when only external content is set.
            var navResId = Constants.MENU_MAIN_ID
            var navArgs: String? = null
            var title: String? = null

            // get information from external content object
            if (this.externalContent != null) {
                navArgs = this.externalContent!!.contentId
                title = this.externalContent!!.menuTitle
                url = if (this.externalContent!!.contentUrl.isNullOrBlank()) null else this.externalContent!!.contentUrl
            }

            // get information from static page object
            if (this.staticPage != null) {
                navResId = this.staticPage!!.navResId
                title = this.staticPage!!.title
                url = if (this.staticPage!!.url.isNullOrBlank()) null else this.staticPage!!.url
            }

            // check if page already is loaded
            if (webView.url != null && webView.url == url) {
                webView.reload()
            } else if (!url.isNullOrBlank()) {
                webView.loadUrl(url)
            } else {
                // Blank or missing urls show an empty page.
                webView.loadUrl("about:blank")
            }

            // update navigation
            coreActivity?.setNavigationItemSelected(navResId, navArgs, true, true)
            setToolbarTitle(title)
        }
    }

    companion object {
        const val TAG = "WebViewFragment"

        private const val ARG_EXTERNAL_CONTENT = "a"
        private const val ARG_STATIC_PAGE = "b"

        /**
         * Creates a new web view fragment instance showing the specified content.
         *
         * @param contentInfo content information object containing the externally provided content to be shown.
         * @param staticPage  optional static page description.
         *
         * @return New [WebViewFragment] instance showing the content described in [contentInfo] or [staticPage].
         */
        @JvmStatic
        fun newInstance(contentInfo: ExternalContent? = null, staticPage: StaticPage? = null) : WebViewFragment {
            // Only non-null items are stored, but the bundle is always set, so arguments is never
            // null.
            return WebViewFragment().apply {
                // define arguments bundle
                val args = Bundle()

                // define external content information, if provided
                if (contentInfo != null) {
                    args.putParcelable(ARG_EXTERNAL_CONTENT, contentInfo)
                }

                // define optional static page information, if provided
                if (staticPage != null) {
                    args.putParcelable(ARG_STATIC_PAGE, staticPage)
                }

                // set fragment arguments
                arguments = args
            }
        }
    }
}
