/*
 * Wraps a consent-management SDK manager in a process-wide singleton. init reads four
 * configuration strings from resources and creates the manager once. When the SDK reports no
 * consent, it re-imports a consent string saved earlier in the default shared preferences. Later
 * calls such as triggerServerRequest, showConsentToolSdk, needShowConsentTool and the
 * accept/reject methods do nothing, or return false, until init has created the manager. SDK
 * button and error callbacks become tracking events, which are fanned out with the dialog's link
 * clicks to registered ICmpActionListener instances. Separate preference keys record whether the
 * tool was shown this run, the last day and app-start count it was shown, and a per-subview closed
 * flag.
 */
package de.evlator.cmp

import android.content.Context
import android.preference.PreferenceManager

import androidx.fragment.app.FragmentActivity

import de.evlator.model.AbstractAppConfig
import de.evlator.rezepte.CmpDialogFragment
import de.evlator.rezepte.ContextProvider
import de.evlator.rezeptebase.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic

import net.consentmanager.sdk.CmpManager
import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.common.callbacks.CmpImportCallback
import net.consentmanager.sdk.common.callbacks.CmpLayerAppEventListenerInterface
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback
import net.consentmanager.sdk.common.callbacks.OnCheckIsConsentRequired
import net.consentmanager.sdk.common.callbacks.OnCloseCallback
import net.consentmanager.sdk.common.callbacks.OnConsentReceivedCallback
import net.consentmanager.sdk.common.callbacks.OnErrorCallback
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback
import net.consentmanager.sdk.common.callbacks.OnOpenCallback
import net.consentmanager.sdk.consentlayer.model.CmpConfig
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent

object CMPWrapper {
    private const val SHOW_LOG: Boolean = false

    private const val TAG = "CMPHelper"
    /**
     * consentReceivedCallback writes the exported CMP string under this key, and initInternal
     * reads it back to import it when the manager reports no consent.
     */
    private const val CMP_DATA_STRING = "PIT_cmp_data_string"
    private const val CMP_TOOL_WAS_SHOWN_ON_APP_START = "IABConsent_CMPToolWasShownOnAppStart"
    private const val CMP_TOOL_SHOWN_TIME = "IABConsent_CMPToolShownTime"
    private const val CMP_TOOL_SHOWN_APP_START_COUNT = "IABConsent_CMPToolShownAppStartCount"
    private const val CMP_TOOL_CLOSED_FOR_SUBVIEW = "PIT_cmp_tool_closed_for_subview"

    /**
     * Stays null until initInternal creates it; isConsentToolReady treats non-null as initialized,
     * and initInternal uses it to build the SDK instance only once per process.
     */
    private var cmpManager: CmpManager? = null
    /**
     * Overwritten on every init call, repeat calls included; showConsentToolNative passes it to
     * CmpDialogFragment.show.
     */
    private var showCloseButton: Boolean = false
    /**
     * Also overwritten on every init call; onCmpShown persists whatever value the latest init
     * supplied.
     */
    private var appStartCount: Long = 0

    /**
     * SDK errors reach listeners as an "app_action" tracking event, with the error message as the
     * action and "CMPError" as the label.
     */
    private val errorCallback = object : OnErrorCallback {
        override fun onErrorOccurred(type: CmpError, message: String) {
            logMe("Cmp onError, type = ${type.javaClass.name} | msg = $message")
            cmpOnTrackEvent("app_action", message, "CMPError")
        }
    }

    private val cmpImportCallback = object : CmpImportCallback {
        override fun onImportResult(success: Boolean, message: String) {
            logMe("Cmp onImport, success = $success | msg = $message")
        }
    }

    /**
     * Maps four SDK button events to "user_action" tracking events labelled "CMP"; any other event
     * is only logged.
     */
    private val cmpButtonClickedCallback = object : OnButtonClickedCallback {
        override fun onButtonClicked(event: CmpButtonEvent) {
            logMe("Cmp onCmpButtonClicked, event = $event")
            if (event == CmpButtonEvent.RejectAll) {
                cmpOnTrackEvent("user_action", "cmpRejectAll", "CMP")
            } else if (event == CmpButtonEvent.Save) {
                cmpOnTrackEvent("user_action", "cmpAccept", "CMP")
            } else if (event == CmpButtonEvent.AcceptAll) {
                cmpOnTrackEvent("user_action", "cmpAcceptAll", "CMP")
            } else if (event == CmpButtonEvent.Close) {
                cmpOnTrackEvent("user_action", "cmpCloseScreen", "CMP")
                // On Close the native dialog is shown in its place, which requires
                // ContextProvider.getContext() to be a FragmentActivity at that moment, or the
                // cast fails.
                showConsentToolNative(ContextProvider.getContext() as FragmentActivity)
            }
        }
    }

    private val onOpenCallback = object : OnOpenCallback {
        override fun onConsentLayerOpened() {
            logMe("Cmp onConsentLayerOpened")
        }
    }

    private val onNotOpenedCallback = object : OnNotOpenedCallback {
        override fun onConsentLayerNotOpened() {
            logMe("Cmp onConsentLayerNotOpened")
        }
    }

    private val onCloseCallback = object : OnCloseCallback {
        override fun onConsentLayerClosed() {
            logMe("Cmp onConsentLayerClosed")
        }
    }

    /**
     * Passed to acceptAll and rejectAll; once consent changes it persists the exported string so a
     * later initInternal can import it again.
     */
    private val consentReceivedCallback = object : OnConsentReceivedCallback {
        override fun onConsentReceived() {
            logMe("Cmp onConsentReceived")
            val anyContext = ContextProvider.getAnyContext()
            // Get consentString
            val cmpDataString: String? = cmpManager?.exportCmpString()?.let {
                // A blank export becomes null and is not saved, so a previously stored string is
                // kept rather than replaced by an empty one.
                it.ifBlank { null }
            }
            if (cmpDataString != null) {
                logMe("Cmp save cmp data to prefs")
                PreferenceManager.getDefaultSharedPreferences(anyContext)
                    .edit()
                    .putString(CMP_DATA_STRING, cmpDataString)
                    .apply()
            }
        }
    }

    /**
     * Handed to check in triggerServerRequest; the required/not-required result is only logged.
     */
    private val checkIsConsentRequired = object : OnCheckIsConsentRequired {
        override fun isConsentRequired(isConsentRequired: Boolean) {
            logMe("Cmp isConsentRequired = $isConsentRequired")
        }
    }

    /**
     * @param context Context Application Context
     * @param showCloseBtn show/hide the Cmp Close Button
     *
     * @return true - init called the first time
     *         false - init was already called early
     */
    @JvmStatic
    fun init(context: Context, showCloseBtn: Boolean, appStartCount: Long): Boolean {
        val cmpLayerAppName: String = context.getString(R.string.cmp_app_name)
        val cmpCustomDomain: String = context.getString(R.string.cmp_domain)
        val cmpLanguage: String = context.getString(R.string.cmp_language)
        val cmpAppId: String = context.getResources().getString(R.string.cmp_app_id)
        // An empty app name, domain or language, or a blank app id, returns false without touching
        // any state, the same value a repeat init returns.
        if (cmpLayerAppName.isEmpty() || cmpCustomDomain.isEmpty() || cmpLanguage.isEmpty() || cmpAppId.isBlank()) {
            return false
        } else {
            return initInternal(context, cmpAppId, cmpCustomDomain, cmpLayerAppName, cmpLanguage, showCloseBtn, appStartCount)
        }
    }

    /**
     * The body is empty, so every log message is discarded, though its string template is still
     * built by the caller.
     */
    fun logMe(message: String) {
        // logging is disabled
    }

    private fun initInternal(
        ctx: Context,
        id: String,
        serverDomain: String,
        appName: String,
        language: String,
        showCloseBtn: Boolean,
        appStartCount: Long
    ): Boolean {
        // On a repeat call only the close-button flag and app start count change; the existing
        // manager and its callbacks stay in place.
        if (cmpManager != null) {
            CMPWrapper.appStartCount = appStartCount
            showCloseButton = showCloseBtn
            return false
        } else {
            // OK we are fine to init
            CMPWrapper.appStartCount = appStartCount
            showCloseButton = showCloseBtn

            // Manage configuration
            CmpConfig.setDomain(serverDomain)
            CmpConfig.setAppName(appName)
            CmpConfig.setLanguage(language)
            CmpConfig.setId(id)

            cmpManager = CmpManager.createInstance(
                ctx = ctx,
                config = CmpConfig,
                openCallback = onOpenCallback,
                closeCallback = onCloseCallback,
                onNotOpenedCallback = onNotOpenedCallback,
                errorCallback = errorCallback,
                buttonCallback = cmpButtonClickedCallback
            ).initialize(ctx, object : CmpLayerAppEventListenerInterface {
                override fun onCloseRequest() {
                    logMe("onCloseRequest")
                }

                override fun onOpenRequest() {
                    logMe("onOpenRequest")
                }

                override fun onError(error: CmpError, message: String) {
                    logMe("onError, error = $error, message = $message")
                }
            })

            // Defaults to true so that, if no manager was produced, no import is attempted.
            var hasConsent = true
            if (cmpManager != null) {
                hasConsent = cmpManager!!.hasConsent()
            }
            logMe("Cmp cmpManager has consent = $hasConsent")
            if (!hasConsent) {
                logMe("Cmp has no consent, try find and import existing cmp data")
                // no vendor consent -> check existing consentString
                // Get cmpData-String from Prefs and import it into CmpManager
                val cmpDataString: String? = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString(CMP_DATA_STRING, null)
                logMe("Cmp cmpDataString found in Preferences = $cmpDataString")
                // Read only for logging; the import decision below depends solely on the stored
                // preference string.
                val consentStringCmpManager: String? = cmpManager?.getConsentString()
                logMe("Cmp consentString found in cmpManager = $consentStringCmpManager")
                // Imports only a non-blank stored string; its outcome goes to cmpImportCallback,
                // which just logs it.
                if (cmpDataString != null && cmpDataString.isNotBlank()) {
                    logMe("Cmp import old consentString")
                    cmpManager?.importCmpString(cmpDataString, cmpImportCallback)
                }
            }
            // do this only once per app instance
            setShownThisAppRun(ctx, false)
            return true
        }
    }

    /**
     * Readiness means only that the manager exists, not that the SDK has finished any server round
     * trip.
     */
    private fun isConsentToolReady(): Boolean {
        return cmpManager != null
    }

    /**
     * Trigger check for server
     * Can only be called after init
     */
    @JvmStatic
    fun triggerServerRequest() {
        if (!isConsentToolReady()) {
            logMe("Need to call init() first")
            return
        }
        // call check so we get the isConsentRequired callback
        cmpManager?.check(checkIsConsentRequired, false)
    }

    @JvmStatic
    fun addUserActionListener(l: ICmpActionListener?) {
        if (l != null) {
            // addIfAbsent keeps a listener from being registered twice, so it receives each event
            // once; a null argument is ignored.
            sUserActionListener.addIfAbsent(l)
        }
    }

    @JvmStatic
    fun removeUserActionListener(l: ICmpActionListener?) {
        if (l != null) {
            sUserActionListener.remove(l)
        }
    }

    @JvmStatic
    fun isCMPToolVisible(ctx: Context): Boolean {
        // Any context that is not a FragmentActivity reports false, because the dialog lookup
        // needs its support FragmentManager.
        return if (ctx is FragmentActivity) {
            CmpDialogFragment.hasInstance(ctx.supportFragmentManager)
        } else false
    }

    /**
     * Shows Cmp Tool with own native view, topmost on top of viewhierarchy
     * @param act Activity to be used for showing the view
     */
    @JvmStatic
    fun showConsentToolNative(act: FragmentActivity) {
        logMe("showConsentToolNative")
        // Checking for an existing instance keeps a second dialog from stacking on top of one
        // already shown.
        val visible = CmpDialogFragment.hasInstance(act.supportFragmentManager)
        if (!visible) {
            CmpDialogFragment.show(act.supportFragmentManager, showCloseButton)
        } else {
            logMe("NativeCmpFragment already visible")
        }
    }

    /**
     * Shows Cmp Tool from CMP SDK, on top off viewhierarchy because it is a separat Activity
     */
    @JvmStatic
    fun showConsentToolSdk(act: FragmentActivity) {
        logMe("showConsentToolSdk")
        if (!isConsentToolReady()) {
            logMe("Need to call init() first")
            return
        }
        // Opens the SDK's own layer first, then removes the native dialog so that both are not
        // shown at once.
        cmpManager?.openConsentLayer(act)

        // make sure native view is get closed too
        closeConsentTool(act)
    }

    /**
     * this closes the consent tool if visible
     */
    @JvmStatic
    fun closeConsentTool(act: FragmentActivity) {
        logMe("Close cmp fragment")
        CmpDialogFragment.closeInstance(act.supportFragmentManager)
    }

    /**
     * Check if cmp was already visible today
     */
    @JvmStatic
    fun wasShownToday(): Boolean {
        val lastDateCmpToolWasShown = getLastDateCmpToolWasShown(ContextProvider.getAnyContext())
        return if (lastDateCmpToolWasShown != null) {
            // check if today
            val currentDate = Date()
            // Compares day-month-year text in the default time zone, so 23:59 and 00:01 the next
            // day count as different days, while two times on the same calendar day match.
            val formatter = SimpleDateFormat("dd-MM-yyyy")
            val currentDateText = formatter.format(currentDate)
            val lastDateText = formatter.format(lastDateCmpToolWasShown)
            currentDateText == lastDateText
        } else {
            false
        }
    }

    /**
     * Check if CMP dialog need to be triggered
     */
    @JvmStatic
    fun needShowConsentTool(): Boolean {
        if (!isConsentToolReady()) {
            logMe("Need to call init() first")
            return false
        }
        logMe("Cmp needsAcceptance = ${cmpManager?.needsAcceptance() ?: false}")
        // Returns false when the manager is missing, even though the ready check above already
        // covers that case.
        return cmpManager?.needsAcceptance() ?: false
    }

    /**
     * Call this when the Cmp Tool was shown on app start
     */
    @JvmStatic
    fun onCmpShown() {
        // If no application context is available, nothing is recorded.
        val applicationContext: Context? = ContextProvider.getApplicationContext()
        applicationContext?.let {
            setShownThisAppRun(it, true)
            setLastDateCmpToolWasShown(it, Date())
            // Stores the count from the latest init call, which getLastAppStartCmpToolWasShown
            // later returns.
            setLastAppStartCmpToolWasShown(it, CMPWrapper.appStartCount)
        }
    }

    /**
     * call this method to trigger the reject all of cmp
     * the callback will be set in here.
     * Make sure to have called init() before
     */
    @JvmStatic
    fun onUserRejectAllClicked() {
        if (!isConsentToolReady()) {
            logMe("Need to call init() first")
            return
        }
        cmpManager?.rejectAll(consentReceivedCallback)
    }

    /**
     * call this method to trigger the accept all of cmp
     * the callback will be set in here.
     * Make sure to have called init() before
     */
    @JvmStatic
    fun onUserAcceptAllClicked() {
        if (!isConsentToolReady()) {
            logMe("Need to call init() first")
            return
        }
        cmpManager?.acceptAll(consentReceivedCallback)
    }

    @JvmStatic
    fun onUserShowSubscriptionClicked() {
        // These public entry points let the native dialog forward link clicks to every registered
        // listener.
        triggerOnShowSubscriptionClicked()
    }

    @JvmStatic
    fun onUserShowSubscriptionFaqClicked() {
        triggerOnShowSubscriptionFaqClicked()
    }

    @JvmStatic
    fun cmpOnTrackEvent(event: String, action: String, label: String) {
        triggerOnTrackEvent(event, action, label)
    }

    @JvmStatic
    fun onUserShowPrivacyClicked() {
        triggerOnShowPrivacyClicked()
    }

    private fun triggerOnShowSubscriptionClicked() {
        // Walks from the last index down, so the most recently added listener is notified first;
        // an empty list skips the loop.
        var i = sUserActionListener.size - 1
        while (i >= 0) {
            val l = sUserActionListener[i--]
            l.onCmpShowSubscriptionClicked()
        }
    }

    private fun triggerOnShowSubscriptionFaqClicked() {
        var i = sUserActionListener.size - 1
        while (i >= 0) {
            val l = sUserActionListener[i--]
            l.onCmpShowSubscriptionFaqClicked()
        }
    }

    private fun triggerOnTrackEvent(event: String, action: String, label: String) {
        var i = sUserActionListener.size - 1
        while (i >= 0) {
            val l = sUserActionListener[i--]
            l.onCmpTrackEvent(event, action, label)
        }
    }

    private fun triggerOnShowPrivacyClicked() {
        var i = sUserActionListener.size - 1
        while (i >= 0) {
            val l = sUserActionListener[i--]
            l.onCmpShowPrivacyClicked()
        }
    }

    /**
     * Holds the registered listeners; all four trigger methods read it by index, from the end
     * toward the start.
     */
    private val sUserActionListener: CopyOnWriteArrayList<ICmpActionListener> = CopyOnWriteArrayList()

    /**
     * Set flag if cmp tool ius visible on app start
     */
    @JvmStatic
    fun setShownThisAppRun(context: Context, shown: Boolean) {
        // Passing false removes the key rather than storing false, so the getter falls back to its
        // default of false.
        if (shown) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(CMP_TOOL_WAS_SHOWN_ON_APP_START, true)
                .apply()
        } else {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(CMP_TOOL_WAS_SHOWN_ON_APP_START)
                .apply()
        }
    }

    /**
     * get flag if cmp tool is visible on app start
     */
    @JvmStatic
    fun getShownThisAppRun(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(CMP_TOOL_WAS_SHOWN_ON_APP_START, false)
    }

    /**
     * Store at which App start count Cmp Tool was shown
     */
    @JvmStatic
    fun setLastAppStartCmpToolWasShown(ctx: Context, appStarts: Long) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
            .edit()
            .putLong(CMP_TOOL_SHOWN_APP_START_COUNT, appStarts)
            .apply()
    }

    /**
     * get app start count when Cmp Tool was shown the last time
     */
    @JvmStatic
    fun getLastAppStartCmpToolWasShown(ctx: Context): Long {
        // Returns 0 when the tool has never been recorded as shown.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getLong(CMP_TOOL_SHOWN_APP_START_COUNT, 0)
    }

    /**
     * Save date when the last time Cmp Tool was shown
     */
    @JvmStatic
    fun setLastDateCmpToolWasShown(context: Context, date: Date?) {
        if (date != null) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(CMP_TOOL_SHOWN_TIME, "" + date.time)
                .apply()
        } else {
            // Putting a null string removes the key in SharedPreferences, so the getter then reads
            // "" and returns null.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(CMP_TOOL_SHOWN_TIME, null)
                .apply()
        }
    }

    /**
     * get date when last time CMP Tool was shown
     */
    @JvmStatic
    fun getLastDateCmpToolWasShown(context: Context): Date? {
        // A missing key yields "" and maps to null; any other stored text must parse as a long, or
        // toLong throws NumberFormatException.
        val dateStr: String = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(CMP_TOOL_SHOWN_TIME, "")!!
        return if (dateStr == "") {
            null
        } else {
            Date(dateStr.toLong())
        }
    }

    /**
     * Set state if cmp tool was closed for current subview
     */
    @JvmStatic
    fun setToolClosedForSubView(context: Context, set: Boolean) {
        // As with setShownThisAppRun, false removes the key, and the getter then reports its
        // default of false.
        if (set) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(CMP_TOOL_CLOSED_FOR_SUBVIEW, true)
                .apply()
        } else {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(CMP_TOOL_CLOSED_FOR_SUBVIEW)
                .apply()
        }
    }

    /**
     * Get flag if the CMP tool was closed previous for current subview
     */
    @JvmStatic
    fun wasCMPToolClosedForSubview(ctx: Context): Boolean {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean(CMP_TOOL_CLOSED_FOR_SUBVIEW, false)
    }
}
