/*
 * Sets up app-wide services from a ContentProvider's onCreate, which runs when the process starts.
 * It then counts started activities through lifecycle callbacks. When the count rises from zero,
 * it may force a restart to the start activity, counts the app start and subscribes to remote
 * config. When the count drops to zero, it records the time the app went down and unsubscribes.
 * Config loads and purchase updates both funnel into onRemoteConfigurationChanged, which sets up
 * ads, IOL and the consent tool. Companion counters and flags, loaded in initialize and kept in
 * SharedPreferences, drive the rating, consent and notification dialog checks.
 */
package de.evlator.rezepte

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.fragment.app.FragmentManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.evlator.ads.AdsFactory
import de.evlator.cmp.CMPWrapper
import de.evlator.data.DatabaseHelper
import de.evlator.data.SessionData
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientExperiments
import de.evlator.iol.IOLSession
import de.evlator.model.AbstractAppConfig
import de.evlator.model.AbstractAppConfig.Companion.RemoteConfigObserver
import de.evlator.model.RequestHandler
import de.evlator.net.DnsUtils
import de.evlator.net.NetworkStatusTracker
import de.evlator.rezeptebase.R
import de.evlator.util.Log
import de.evlator.util.PaymentHelper
import de.evlator.widget.util.PicassoSetup

/**
 * Subclasses must override getAppStartActivity, because restartIfRequired launches it and the
 * default implementation throws.
 */
abstract class AbstractAppContext : ContentProvider(), PaymentHelper.IPaymentHelperListener {
    override fun onCreate(): Boolean {
        // Returning false skips initialize entirely, so none of the services below get set up.
        val ctx = context ?: return false
        val appCtx = ctx.applicationContext ?: return false

        // This is stored before initialize runs, because doIOLSessionInit and the companion
        // helpers fetch their context through ContextProvider.
        ContextProvider.setApplicationContext(appCtx)

        // The application context is passed, so the Application cast in initialize can succeed and
        // register the lifecycle callbacks.
        initialize(appCtx)
        return true
    }

    /**
     * The provider exposes no data: every CRUD override returns 0 or null.
     */
    @Deprecated("")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    @Deprecated("")
    override fun getType(uri: Uri): String? {
        return null
    }

    @Deprecated("")
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    @Deprecated("")
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    @Deprecated("")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * Registered on the first activity start and removed on the last stop, so a config load only
     * reaches onRemoteConfigurationChanged while some activity is started. Failed loads are
     * ignored.
     */
    private val aObserver = object : RemoteConfigObserver {
        override fun onConfigLoadSuccess(remote: Boolean) {
            onRemoteConfigurationChanged()
        }

        override fun onConfigLoadFailed(remote: Boolean) {
            // Nothing to do here
        }
    }

    /**
     * Because && binds tighter than ||, setup runs once online config is loaded and either no
     * payment method is enabled, or subscriptions were fetched at least once and none is active.
     * For example, with payments enabled but subscriptions not yet pulled, nothing happens until a
     * later config or purchase update.
     */
    fun onRemoteConfigurationChanged() {
        // ads are only set up for users without an active subscription
        if (AbstractAppConfig.onlineConfigLoaded && (PaymentHelper.isAnyPaymentMethodEnabled() && PaymentHelper.hasSubscriptionPulledOnce() && !PaymentHelper.hasAnySubscription() || !PaymentHelper.isAnyPaymentMethodEnabled())) {
            AdsFactory.load(AbstractAppConfig.getAdConfig())

            AdsFactory.initialize(context!!)

            doIOLSessionInit()

            // init returns a Boolean; only when it is true is the server request triggered. The
            // current app start count is passed along.
            CMPWrapper.init(context!!, AbstractAppConfig.showCmpToolCloseButton(), sAppStartCount.toLong()).apply {
                if (this) {
                    CMPWrapper.triggerServerRequest()
                }
            }
        }
    }

    @Synchronized
    open fun initialize(context: Context) {
        Log.LOGLEVEL_MINIMUM = 5

        PicassoSetup(context)

        // Below API 24, bundled CA certificates from a raw resource are added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            HttpClient.setAdditionalCAs(context, R.raw.certificates)
        }
        // Rebuilds the shared client with its current settings, but its existing DNS resolver is
        // wrapped by DnsUtils.cache.
        HttpClient.setOkHttpClient(HttpClient.getOkHttpClient().newBuilder().dns(DnsUtils.cache(HttpClient.getOkHttpClient().dns)).build())
        HttpClient.appendUserAgent(context.getString(R.string.user_agent))
        // The host part of the data base URL is registered as the time host.
        HttpClient.registerTimeHost(Uri.parse(context.getString(R.string.data_url_base)).host)
        HttpClient.setCrashlyticsNonFatalReports(true)
        HttpClientExperiments.extendedCrashlyticsNonFatalReports = true

        NetworkStatusTracker.setLogLevel(5)

        RequestHandler.initialize(context)
        SessionData.initialize(context)
        DatabaseHelper.getInstance(context)

        (context as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Every created activity is checked for a required restart, before any start callback
            // counts it.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                restartIfRequired(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                this@AbstractAppContext.onActivityStart(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                this@AbstractAppContext.onActivityResume(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                this@AbstractAppContext.onActivityPause(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                this@AbstractAppContext.onActivityStop(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // Nothing here.
            }
        })

        AnalyticsHelper.initialize(context)

        val settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A negative threshold from this integer resource disables the rating info, since
        // shouldShowRatingInfo requires it to be at least 0.
        MIN_APP_STARTS_RATING_INFO = this.context!!.resources.getInteger(R.integer.min_app_start_rating_info)

        // Restores the persisted start count and rating flag; handleFirstActivityStart later
        // increments and saves the count.
        sAppStartCount = settings.getInt(PROP_APP_START_COUNT, 0)
        sRatingInfoShown = settings.getBoolean(PROP_RATING_INFO_SHOWN, false)
    }

    @Synchronized
    internal open fun onActivityStart(activity: Activity) {
        AdsFactory.onActivityStarted(activity)

        // The post-increment compares the old value, so only the transition from 0 to 1 started
        // activities counts as a new app start.
        if(sActivityCount++ == 0) {
            handleFirstActivityStart(activity)
        }

        IOLSession.onActivityStart()
    }

    @Synchronized
    protected open fun handleFirstActivityStart(activity: Activity) {
        // After a forced restart, the down time and splash flag are reset and nothing is counted.
        // The splash must then be marked seen again via markSplashSeen.
        if (restartIfRequired(activity)) {
            sDownAt = 0L
            sSplashSeen = false

            return
        }

        AbstractAppConfig.addAdConfigListener(aObserver)
        sAppStartCount++

        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(PROP_APP_START_COUNT, sAppStartCount).apply()

        // Hidden activities do not call onAppUp. handleLastActivityStop calls onAppDown without
        // this check.
        if (activity !is IHiddenActivity) {
            PaymentHelper.onAppUp()
        }
        CMPWrapper.setToolClosedForSubView(activity, false)
    }

    @Synchronized
    internal open fun onActivityStop(activity: Activity) {
        IOLSession.onActivityStop()

        // The pre-decrement fires handleLastActivityStop exactly when the count goes from 1 to 0.
        if (--sActivityCount == 0) {
            handleLastActivityStop(activity)
        }
    }

    @Synchronized
    internal open fun onActivityResume(activity: Activity) {
        // Nothing here
    }

    @Synchronized
    internal open fun onActivityPause(activity: Activity) {
        // Nothing here
    }

    @Synchronized
    protected open fun handleLastActivityStop(activity: Activity) {
        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so the
        // down period measured in restartIfRequired is reliable.
        sDownAt = SystemClock.elapsedRealtime()

        IOLSession.onAllActivitiesStopped()

        AbstractAppConfig.removeAdConfigListener(aObserver)

        PaymentHelper.onAppDown()
    }

    /**
     * Returns true only when it launched the start activity. Every path clears sDownAt. Example:
     * down at 1,000,000 ms and checked at 2,900,000 ms gives 1,000,000 + 1,800,000 = 2,800,000 <
     * 2,900,000, so a restart happens. A check at 2,700,000 ms would not restart.
     */
    @Synchronized
    private fun restartIfRequired(activity: Activity) : Boolean {
        // no restart while the splash was seen and the app was not down for too long
        if (sSplashSeen && (sDownAt == 0L || sDownAt + TIME_DOWN_UNTIL_RESTART >= SystemClock.elapsedRealtime())) {
            sDownAt = 0L

            return false
        }

        // An activity that is already finishing is left alone and reported as not restarted.
        if (!activity.isFinishing) {
            sDownAt = 0L

            activity.startActivity(Intent(activity, getAppStartActivity()).apply {
                // Together these flags clear the existing task, so the start activity becomes its
                // only root.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            })
            activity.finish()

            return true
        }

        sDownAt = 0L

        return false
    }

    override fun onPurchasesUpdated() {
        onRemoteConfigurationChanged()
    }

    open fun getAppStartActivity() : Class<*> {
        throw IllegalStateException("Missing implementation")
    }

    /**
     * If the identifier resource cannot be read, a non-fatal is recorded and the function returns.
     * A blank identifier skips the IOL init silently. The tracking flag comes from
     * AnalyticsHelper.
     */
    private fun doIOLSessionInit() {
        ContextProvider.getApplicationContext()?.also { context ->
            try {
                context.getString(R.string.analytics_iol_identifier)
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("Cannot receive iol identifier"))
                e.printStackTrace()
                // Since also and the try expression are inline, this return leaves
                // doIOLSessionInit itself.
                return
            }.takeIf {
                it.isNotBlank()
            }?.also {
                IOLSession.initIOLSession(context, it, false, AnalyticsHelper.isTrackingEnabled(context), context.getString(R.string.analytics_iomb_base_url))
            }
        }
    }

    companion object {
        const val USE_LOCAL_AD_CONFIG = false

        const val PREFERENCES = "application_preferences"
        private const val PROP_APP_START_COUNT = "property_app_start"
        private const val PROP_RATING_INFO_SHOWN = "property_rating_info_shown"

        /**
         * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes of down time.
         */
        private const val TIME_DOWN_UNTIL_RESTART = 30 * 60 * 1000
        /**
         * These are shared by the instance lifecycle methods and the companion helpers.
         * sActivityCount must only change through onActivityStart and onActivityStop.
         */
        var sActivityCount = 0
        var sDownAt = 0L
        var sSplashSeen = false
        var sAppStartCount = 0
        var sRatingInfoShown = false
        private var MIN_APP_STARTS_RATING_INFO = 0

        @JvmStatic
        @Synchronized
        fun markSplashSeen() {
            sSplashSeen = true
        }

        /**
         * Example: threshold 5 and start count 5 gives true, provided the info was never shown and
         * SessionData enables the popup. A null context always gives false.
         */
        @JvmStatic
        @Synchronized
        fun shouldShowRatingInfo(context: Context?) = context != null
                && !sRatingInfoShown
                && MIN_APP_STARTS_RATING_INFO >= 0
                && sAppStartCount >= MIN_APP_STARTS_RATING_INFO
                && SessionData.isRatingPopupEnabled()

        /**
         * Example: last shown at start 3 with interval 5 makes the tool eligible again from start
         * 8. A stored value of 0 or less counts as never shown. It is never shown twice on the
         * same start, never to subscribers, and the rating info takes precedence. The interval
         * from config must be non-null or this throws.
         */
        @JvmStatic
        @Synchronized
        fun shouldShowConsentTool(context: Context): Boolean {
            val appCount = sAppStartCount
            val lastAppStartCount = CMPWrapper.getLastAppStartCmpToolWasShown(context)
            val cmpToolDisplayInterval = AbstractAppConfig.getCmpToolDisplayInterval()!!

            return !PaymentHelper.hasAnySubscription()
                    && !CMPWrapper.isCMPToolVisible(context)
                    && lastAppStartCount.toInt() != appCount
                    && (lastAppStartCount <= 0L || lastAppStartCount + cmpToolDisplayInterval <= appCount)
                    && !shouldShowRatingInfo(context)
        }

        @JvmStatic
        @Synchronized
        fun markRatingInfoShown(context: Context?) {
            if (context != null && !sRatingInfoShown) {
                sRatingInfoShown = true

                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PROP_RATING_INFO_SHOWN, true).apply()
            }
        }

        private const val SETTINGS_PROPERTY_NOTIFICATION_DIALOG_DISPLAY_COUNT= "notification_dialog_display_count"
        private const val SETTINGS_PROPERTY_NOTIFICATION_SYSTEM_SETTINGS_SHOWN= "notification_settings_shown"

        /**
         * Requires API 33 or higher, a positive limit from config, fewer displays than that limit,
         * and POST_NOTIFICATIONS not yet granted. Example: limit 2 with two recorded displays
         * returns false.
         */
        @JvmStatic
        @Synchronized
        fun shouldShowPostNotificationDialog(): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false

            val maxDisplayCount = AbstractAppConfig.getPostNotificationDialogDisplayCount()

            if (maxDisplayCount <= 0L) return false

            val settings = ContextProvider.getAnyContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val displayCount = settings.getInt(SETTINGS_PROPERTY_NOTIFICATION_DIALOG_DISPLAY_COUNT, 0)

            if (maxDisplayCount <= displayCount) return false

            return ContextProvider.getAnyContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        @Synchronized
        fun showPostNotificationDialog(fm: FragmentManager) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            // Committing a fragment transaction after state was saved throws, so the dialog is
            // skipped instead.
            if (fm.isStateSaved) return
            // Prevents stacking a second copy when one is already attached to this
            // FragmentManager.
            if (DialogFragmentPostNotificationQuestion.hasInstance(fm)) return

            DialogFragmentPostNotificationQuestion.show(fm)
        }

        @JvmStatic
        @Synchronized
        fun markPostNotificationDialogShown() {
            // The read, increment and write happen under the companion lock, so concurrent callers
            // here do not lose counts. apply persists asynchronously.
            val settings = ContextProvider.getAnyContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val displayCount = settings.getInt(SETTINGS_PROPERTY_NOTIFICATION_DIALOG_DISPLAY_COUNT, 0)

            settings.edit().putInt(SETTINGS_PROPERTY_NOTIFICATION_DIALOG_DISPLAY_COUNT, displayCount + 1).apply()
        }

        /**
         * Falls back to "Unbekannt" when versionName is null or the package lookup throws.
         */
        @JvmStatic
        val appVersion: String
            get() = try {
                ContextProvider.getAnyContext().packageManager.getPackageInfo(ContextProvider.getAnyContext().packageName, 0).versionName ?: "Unbekannt"
            } catch (e: Throwable) {
                e.printStackTrace()

                "Unbekannt"
            }

        /**
         * Builds a settings intent for this app's notification page. API 26 and above use the
         * platform action and package extra, adding NEW_TASK only from API 28. Older versions use
         * the literal action with package and uid extras plus NEW_TASK. Launch failures are
         * printed, not rethrown.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun openNotificationSettings() {
            with (ContextProvider.getAnyContext()) {
                with (Intent()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    } else {
                        action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        putExtra("app_package", packageName)
                        putExtra("app_uid", applicationInfo.uid)
                        flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    try {
                        startActivity(this)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
