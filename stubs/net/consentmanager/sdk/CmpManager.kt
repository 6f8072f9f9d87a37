// Stand-in for the consentmanager SDK (not on Maven Central): keeps the user's consent choice as an IAB TCF string in the default preferences.
package net.consentmanager.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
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

/**
 * The consent string is this stand-in's own: Base64 (URL-safe) of "<config id>.<time ms>.<A|R>",
 * A for all purposes accepted, R for all rejected.
 */
class CmpManager private constructor(
    private val context: Context,
    private val config: CmpConfig,
    private val openCallback: OnOpenCallback?,
    private val closeCallback: OnCloseCallback?,
    private val onNotOpenedCallback: OnNotOpenedCallback?,
    private val errorCallback: OnErrorCallback?,
    private val buttonCallback: OnButtonClickedCallback?,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun initialize(context: Context, listener: CmpLayerAppEventListenerInterface?): CmpManager {
        if (config.id.isBlank()) {
            handler.post {
                errorCallback?.onErrorOccurred(CmpError.ConsentLayerError, "No CMP id configured")
                listener?.onError(CmpError.ConsentLayerError, "No CMP id configured")
            }
        }
        return this
    }

    fun getConsentString(): String? = prefs.getString(KEY_TC_STRING, null)?.takeIf { decode(it) != null }

    fun exportCmpString(): String? = getConsentString()

    fun hasConsent(): Boolean = getConsentString() != null

    /** A layer is due while no decision is stored. */
    fun needsAcceptance(): Boolean = !hasConsent()

    fun check(callback: OnCheckIsConsentRequired, isCached: Boolean) {
        handler.post { callback.isConsentRequired(needsAcceptance()) }
    }

    fun importCmpString(cmpString: String, callback: CmpImportCallback) {
        val valid = decode(cmpString) != null
        if (valid) store(cmpString)
        handler.post { callback.onImportResult(valid, if (valid) "Consent imported" else "Not a consent string") }
    }

    fun acceptAll(callback: OnConsentReceivedCallback) = decide(true, callback)

    fun rejectAll(callback: OnConsentReceivedCallback) = decide(false, callback)

    /** Shows the settings layer: accept all, reject all, or close without a decision. */
    fun openConsentLayer(context: Context) {
        if (context !is Activity || context.isFinishing) {
            onNotOpenedCallback?.onConsentLayerNotOpened()
            return
        }
        // Unlike the consentmanager SDK, which loads its consent layer into a WebView from the
        // CMP's server with choices per purpose and vendor, this stub shows a local dialog whose
        // three buttons only store an all-accepted or all-rejected decision, or none on Close.
        AlertDialog.Builder(context)
            .setTitle("Privacy settings (${config.appName})")
            .setMessage("Choose whether ${config.appName} and its partners may use your data for all purposes.")
            .setPositiveButton("Accept all") { _, _ -> onLayerButton(CmpButtonEvent.AcceptAll) }
            .setNegativeButton("Reject all") { _, _ -> onLayerButton(CmpButtonEvent.RejectAll) }
            .setNeutralButton("Close") { _, _ -> onLayerButton(CmpButtonEvent.Close) }
            .setOnDismissListener { closeCallback?.onConsentLayerClosed() }
            .show()
        openCallback?.onConsentLayerOpened()
    }

    private fun onLayerButton(event: CmpButtonEvent) {
        when (event) {
            CmpButtonEvent.AcceptAll -> store(encode(true))
            CmpButtonEvent.RejectAll -> store(encode(false))
            else -> {}
        }
        buttonCallback?.onButtonClicked(event)
    }

    private fun decide(accept: Boolean, callback: OnConsentReceivedCallback) {
        store(encode(accept))
        handler.post { callback.onConsentReceived() }
    }

    private fun store(consent: String) {
        // Under the IAB TCF in-app rules a CMP writes a real TC string plus further IABTCF_ keys
        // such as the purpose consents, and sets IABTCF_gdprApplies to 1 or 0 by whether GDPR
        // applies; this stub writes only these two keys and always sets 1.
        prefs.edit().putString(KEY_TC_STRING, consent).putInt(KEY_GDPR_APPLIES, 1).apply()
    }

    private fun encode(accept: Boolean): String =
        Base64.encodeToString("${config.id}.${System.currentTimeMillis()}.${if (accept) 'A' else 'R'}".toByteArray(), FLAGS)

    private fun decode(consent: String): List<String>? = try {
        String(Base64.decode(consent, FLAGS)).split('.').takeIf { it.size == 3 && it[1].toLongOrNull() != null && it[2] in setOf("A", "R") }
    } catch (e: IllegalArgumentException) {
        null
    }

    companion object {
        private const val KEY_TC_STRING = "IABTCF_TCString"
        private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
        private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

        fun createInstance(
            ctx: Context,
            config: CmpConfig,
            openCallback: OnOpenCallback? = null,
            closeCallback: OnCloseCallback? = null,
            onNotOpenedCallback: OnNotOpenedCallback? = null,
            errorCallback: OnErrorCallback? = null,
            buttonCallback: OnButtonClickedCallback? = null,
        ): CmpManager = CmpManager(ctx.applicationContext ?: ctx, config, openCallback, closeCallback, onNotOpenedCallback, errorCallback, buttonCallback)
    }
}
