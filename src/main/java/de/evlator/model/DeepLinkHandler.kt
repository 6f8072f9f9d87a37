/*
 * Turns an incoming Intent into a pending DeepLinkData value held in the companion object, then
 * starts an activity to act on it. handleIntent first asks Firebase Dynamic Links to resolve the
 * intent asynchronously and falls back to the intent's own data URI. handleDeepLinkUri then
 * matches the URI's scheme, host and path segments to pick a recipe-detail or subscription target.
 * Subclasses supply the two activity classes, and the first subclass constructed becomes the
 * shared instance. Whether any listener is registered only decides which activity is launched, and
 * deepLinkData stays set until clearDeepLinkData is called.
 */
package de.evlator.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

import de.evlator.rezepte.ContextProvider
import de.evlator.rezeptebase.R

import kotlin.jvm.JvmStatic

/**
 * Subclasses name the activity used while the app already runs and the one that starts it from
 * scratch.
 */
public abstract class DeepLinkHandler {

    abstract val coreActivityClass: Class<*>

    abstract val startActivityClass: Class<*>

    companion object {
        private const val TAG = "DeepLinkHandler"
        private const val LOG_ENABLED = false

        // Matched alongside the two schemes read from string resources.
        private const val SCHEME_DEEPLINK_GENERIC = "pit" //deeplinks from eatclub servers
        private const val HOST_DEEPLINK_RECIPE_DETAIL = "details"
        private const val HOST_DEEPLINK_SUBSCRIPTION_VIEW = "showAboDetails"
        private const val HOST_DEEPLINK_SUBSCRIPTION_VIEW_2 = "subscription"

        private const val HOST_DYNAMIC_LINK = "funke.page.link"
        private const val SCHEME_DYNAMIC_LINK = "https"
        private const val SEGMENT_DETAILS = "details"

        private const val VIEW_ACTION_RECIPE_DETAIL = "recipeDetail"
        private const val VIEW_ACTION_SUBSCRIPTION_VIEW = "showAboDetails"


        // recipeId is -1 when the id segment is not a valid integer.
        data class DetailDeepLinkData (val recipeId: Int) : DeepLinkData(VIEW_ACTION_RECIPE_DETAIL)
        class PaymentDeeplinkData : DeepLinkData(VIEW_ACTION_SUBSCRIPTION_VIEW)

        // Stays set until a later matching link overwrites it or clearDeepLinkData runs.
        @JvmStatic
        public var deepLinkData: DeepLinkData? = null
            private set

        var instance: DeepLinkHandler? = null
            private set

        // Shared by all handlers, and its emptiness alone picks the launch path in
        // handleDeepLinkUri.
        private val linkListeners: MutableList<ILinkListener> = mutableListOf()

        @JvmStatic
        public fun clearDeepLinkData() {
            deepLinkData = null
        }

        @JvmStatic
        public fun registerListener(l: ILinkListener) {
            logMe( "registerListener with l = ${l.javaClass}")

            // The contains check keeps each listener at most once, so a single unregister removes
            // it.
            if (!linkListeners.contains(l)) {
                linkListeners.add(l)
            }
        }

        @JvmStatic
        public fun unregisterListener(l: ILinkListener) {
            logMe( "unregisterListener with l = ${l.javaClass}")
            linkListeners.remove(l)
        }



        abstract class DeepLinkData(val type: String) {

        }

        interface ILinkListener {
            fun onLinkReceived()
        }

        private fun logMe(text: String) {
            if (LOG_ENABLED) {
                Log.d(TAG, text)
            }
        }
    }

    /**
     * Double-checked locking: the first instance created wins, and later instances leave instance
     * unchanged.
     */
    init {
        if (instance == null) {
            synchronized(DeepLinkHandler::class.java) {
                if (instance == null) {
                    instance = this
                }
            }
        }
    }

    fun handleIntent(intent: Intent) {
        logMe("handleIntent start")

        // The lookup is asynchronous, so handleIntent returns before deepLinkData is set, and the
        // callbacks do the work.
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener { pendingDynamicLinkData ->
                logMe("handleIntent query dynamic link success, dynamic Link = ${pendingDynamicLinkData?.link}")

                // If we cannot find any deeplink, we fall back to our normal deeplinks, so we will handle these later
                val deepLink: Uri? = pendingDynamicLinkData?.link ?: intent.data

                // A resolved dynamic link takes precedence over the intent's raw data URI.
                handleDeepLinkUri(deepLink)
            }
            .addOnFailureListener {
                logMe("handleIntent query dynamic link failed")
                // On lookup failure only the intent's raw data URI is used.
                handleDeepLinkUri(intent.data)
            }
    }

    private fun handleDeepLinkUri(data: Uri?) {
        val context = ContextProvider.getAnyContext()

        // A null URI sets nothing and starts no activity.
        data?.let {
            val scheme = it.scheme
            val host = it.host
            val pathSegments = it.pathSegments

            logMe("handleIntent uri = $it")

            // Schemes are compared case-sensitively, while hosts and path segments below ignore
            // case.
            when {
                (scheme == context.getString(R.string.scheme_deeplink) ||
                        scheme == context.getString(R.string.scheme_deeplink_2) ||
                        scheme == SCHEME_DEEPLINK_GENERIC) -> {
                    //process deeplinks coming from eatclub server
                    when {
                        HOST_DEEPLINK_RECIPE_DETAIL.equals(host, true) && pathSegments.isNotEmpty() -> { // deeplink for a detail screen
                            logMe( "handleIntent deeplink with host = $host")

                            // For example, details/42 yields 42, and details/abc throws, is
                            // caught, and leaves -1.
                            var recipeId = -1
                            try {
                                recipeId = pathSegments[0].toInt()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }

                            logMe( "handleIntent deeplink with recipeId = $recipeId")
                            deepLinkData = DetailDeepLinkData(recipeId)

                        }
                        // Either subscription host selects the payment view, and any path is
                        // ignored.
                        HOST_DEEPLINK_SUBSCRIPTION_VIEW.equals(host, true) || HOST_DEEPLINK_SUBSCRIPTION_VIEW_2.equals(host, true) -> { // deeplink for subscription screen
                            deepLinkData = PaymentDeeplinkData()
                        }
                    }
                }
                (scheme == SCHEME_DYNAMIC_LINK) -> {
                    // Needs exactly three segments, for example /<app segment>/details/17 giving
                    // recipeId 17. Any other shape leaves deepLinkData untouched.
                    if (HOST_DYNAMIC_LINK.equals(host, true) && pathSegments.size == 3) {
                        logMe( "handleIntent dynamicLink with host = $host")

                        when {
                            context.getString(R.string.segment_app).equals(pathSegments[0], true) -> { //dynamic links for our app
                                when {
                                    SEGMENT_DETAILS.equals(pathSegments[1], true) -> {
                                        var recipeId = -1
                                        try {
                                            recipeId = pathSegments[2].toInt()
                                        } catch (e: Throwable) {
                                            e.printStackTrace()
                                        }

                                        logMe( "handleIntent dynamicLink with recipeId = $recipeId")
                                        deepLinkData = DetailDeepLinkData(recipeId)
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Reached for every non-null URI, even when no branch matched, in which case
            // deepLinkData keeps its earlier value.
            if (linkListeners.isNotEmpty()) {
                logMe("handleIntent core activity is at least created, trigger CoreActivity")
                context.startActivity(Intent(context, coreActivityClass))
            } else {
                logMe("handleIntent app is not running")

                val intent = Intent(context, startActivityClass)

                // Starts the launch activity in a fresh task, clearing any existing task, because
                // no listener is registered.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                context.startActivity(intent)
            }
        }
    }
}
