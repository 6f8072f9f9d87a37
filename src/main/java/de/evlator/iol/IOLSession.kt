/*
 * Keeps one process-wide tracking state and sends login, view and advertisement events to two
 * targets: the SZM-type session from de.daltalix.lib and an optional IOMB measurement. Every event
 * goes out only when initIOLSession has run, tracking is enabled and trackingAllowed holds;
 * setTrackingEnabled and initIOLSession start or end both targets together. View calls share
 * sLastCategory and sLastComment, so a repeated appearance becomes a refresh or is dropped.
 * Activity start and stop calls only keep a counter while the session is uninitialized or tracking
 * is not allowed, and initIOLSession resets it to zero.
 */
package de.evlator.iol

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.annotation.IntDef
import de.daltalix.lib.IOLAdvertisementEvent
import de.daltalix.lib.IOLEvent
import de.daltalix.lib.IOLLoginEvent
import de.daltalix.lib.IOLSessionPrivacySetting
import de.daltalix.lib.IOLSessionType
import de.daltalix.lib.IOLViewEvent
import de.daltalix.lib.iomb.IOMB
import de.daltalix.lib.iomb.measurements.Measurement
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup
import de.evlator.rezepte.ContextProvider
import de.evlator.rezeptebase.R
import de.evlator.util.PaymentHelper

object IOLSession
{
    // Bit flags that may be OR-ed together: FLAG_FORCE_CATEGORY and FLAG_SKIP_SAVE_POINT make a
    // repeated category send a refresh, FLAG_FORCE_COMMENT makes logEventViewRefreshed send even
    // with an unchanged comment, and FLAG_SKIP_SAVE_POINT also keeps the call from changing or
    // closing the saved view.
    const val FLAG_FORCE_CATEGORY = 1
    const val FLAG_FORCE_COMMENT = 2
    const val FLAG_SKIP_SAVE_POINT = 4

    private const val TAG = "IOLSession"

    @IntDef(flag = true, value = [
        FLAG_FORCE_CATEGORY,
        FLAG_FORCE_COMMENT,
        FLAG_SKIP_SAVE_POINT
    ])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Flags

    private const val DEBUG = false

    private var sInitialized = false

    private var sPendingActivityStarts = 0

    private var sLastCategory: String? = null

    private var sLastComment: String? = null

    // Vorgabe, ob der Tracker (IOL) überhaupt aktiv ist oder nicht
    private var sTrackingEnabled = true

    private var iombSetup: IOMBSetup? = null
    private var iombInstance: Measurement? = null

    // Looked up again on every access instead of being held in a field.
    private val iolSession: de.daltalix.lib.IOLSession
        get() = de.daltalix.lib.IOLSession.getSessionForType(IOLSessionType.SZM)

    @JvmStatic
    fun setTrackingEnabled(enabled: Boolean)
    {
        logMe("IOL: set tracking = $enabled")

        // Only a real change acts; before initIOLSession, only the flag is stored and
        // initIOLSession then overwrites it.
        if (sTrackingEnabled != enabled) {
            sTrackingEnabled = enabled

            if (sInitialized && trackingAllowed) {
                if (enabled) {
                    iolSession.startSession()
                    createIOMB(iombSetup)
                } else {
                    iolSession.terminateSession()
                    clearIOMB()
                }
            }
        }
    }

    private fun createIOMB(setup: IOMBSetup?)
    {
        // A null setup is ignored, so IOMB stays off unless initIOLSession built a setup.
        if (setup != null) {
            iombInstance = IOMB.createBlocking(setup)
        }
    }

    private fun clearIOMB()
    {
        // Removes the measurement by its type as well as dropping the local reference, so later
        // logEventIomb calls do nothing.
        IOMB.delete(Measurement.Type.IOMB)
        iombInstance = null
    }

    @JvmStatic
    fun initIOLSession(context: Context,
                       identifier: String,
                       debug: Boolean,
                       trackingEnabled: Boolean,
                       iombBaseUrl: String?)
    {
        logMe("IOL: initIolSession")

        sTrackingEnabled = trackingEnabled

        // The IOMB setup needs both a non-blank base URL and a non-blank identifier; otherwise
        // iombSetup keeps any earlier value.
        if (!iombBaseUrl.isNullOrBlank() && identifier.isNotBlank()) {
            iombSetup = IOMBSetup(iombBaseUrl, identifier, null, null)
        }

        // The session is set up on every call, whatever the tracking state, so startSession or
        // terminateSession below have a session to act on.
        iolSession.initIOLSession(context, identifier, debug, IOLSessionPrivacySetting.LIN)

        if (trackingEnabled && trackingAllowed) {
            iolSession.startSession()
            // With a base URL but a blank identifier, iombSetup may be null here and createIOMB
            // then does nothing.
            if (!iombBaseUrl.isNullOrEmpty()) {
                createIOMB(iombSetup)
            }

            // vorgemerkte Activity-Starts verwerfen
            while (sPendingActivityStarts > 0)
            {
                --sPendingActivityStarts
            }
        }
        else {
            iolSession.terminateSession()
            sPendingActivityStarts = 0

            clearIOMB()
        }

        sInitialized = true
    }

    @JvmStatic
    fun onActivityStart()
    {
        logMe("IOL: onActivityStart")

        // Counts only while events cannot be sent; once initialized and allowed, starts are not
        // counted.
        if (!sInitialized || !trackingAllowed) {
            ++sPendingActivityStarts
        }
    }

    @JvmStatic
    fun onActivityStop()
    {
        logMe("IOL: onActivityStop")

        // The counter never goes below zero, so an extra stop is ignored.
        if ((!sInitialized || !trackingAllowed) && sPendingActivityStarts > 0) {
            --sPendingActivityStarts
        }
    }

    @JvmStatic
    fun logEventLoginSucceeded()
    {
        if (sInitialized && sTrackingEnabled && trackingAllowed) {
            logMe("IOL: Login Succeeded")
            logEvent(IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded))
            logEventIomb(de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Succeeded))
        }
    }

    @JvmStatic
    fun logEventLoginFailed()
    {
        if (sInitialized && sTrackingEnabled && trackingAllowed) {
            logMe("IOL: Login Failed")
            logEvent(IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed))
            logEventIomb(de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Failed))
        }
    }

    @JvmStatic
    fun logEventLoginLogout()
    {
        if (sInitialized && sTrackingEnabled && trackingAllowed) {
            logMe("IOL: Login Logout")
            logEvent(IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout))
            logEventIomb(de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Logout))
        }
    }

    @JvmStatic
    fun logEventViewAppeared(category: String, comment: String?, @Flags flags: Int)
    {
        // Same category as the saved view. Example: saved "Rezept"/"a", call ("Rezept", "b", 0)
        // gives a comment change, so a refresh is sent with FLAG_FORCE_COMMENT; calling ("Rezept",
        // "b", 0) again sends nothing.
        if (TextUtils.equals(sLastCategory, category)) {
            if (flags and (FLAG_FORCE_CATEGORY or FLAG_SKIP_SAVE_POINT) != 0 || !TextUtils.equals(sLastComment, comment)) {
                logEventViewRefreshed(category, comment, flags or FLAG_FORCE_COMMENT)
            }
            return
        }

        // Wenn View Appeared angedacht ist, auf der aktuellen View das Disappeared schicken
        if (flags and FLAG_SKIP_SAVE_POINT == 0) {
            val lastCategory = sLastCategory
            if (!lastCategory.isNullOrBlank()) {
                // Wenn die Comment-Info gleich wie beim View Appeared wäre, wäre es egal ob wir hier komplett ohne Comment, oder mit dem Comment vom Appeared-Event unten vergleichen.
                // Anders: egal.
                logEventViewDisappeared(lastCategory, null/* comment */)
            }
        }

        // The saved view is updated below even when nothing is sent, so repeated calls are still
        // recognised while tracking is off.
        if (sInitialized && sTrackingEnabled && trackingAllowed) {
            logMe("IOL: View Appeared -> category: $category, comment: $comment".trimIndent())
            logEvent(IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, category, comment))
            logEventIomb(de.daltalix.lib.iomb.IOLViewEvent(de.daltalix.lib.iomb.IOLViewEvent.IOLViewEventType.Appeared, category, comment))
        }

        if (flags and FLAG_SKIP_SAVE_POINT == 0) {
            sLastCategory = category
            sLastComment = comment
        }
    }

    @JvmStatic
    fun logEventViewRefreshed(category: String, comment: String?, @Flags flags: Int)
    {
        // Wenn die View-Category sich unterscheidet, auf der aktuellen View das Disappeared schicken
        if (flags and FLAG_SKIP_SAVE_POINT == 0) {
            val lastCategory = sLastCategory
            // Unlike logEventViewAppeared, a blank but non-null saved category is still closed
            // here.
            if (lastCategory != null && lastCategory != category) {
                // Wenn die Comment-Info gleich wie beim View Appeared wäre, wäre es egal ob wir hier komplett ohne Comment, oder mit dem Comment vom Appeared-Event unten vergleichen.
                // Anders: egal.
                logEventViewDisappeared(lastCategory, null/* comment */)
            }
        }

        // Without the force flags, a refresh is sent only when the comment differs from the saved
        // one, even if the category changed.
        if (sInitialized && sTrackingEnabled && (flags and (FLAG_FORCE_COMMENT or FLAG_SKIP_SAVE_POINT) != 0 || !TextUtils.equals(sLastComment, comment)) && trackingAllowed) {
            logMe("IOL: View Refreshed -> category: $category, comment: $comment".trimIndent())
            logEvent(IOLViewEvent(IOLViewEvent.IOLViewEventType.Refreshed, category, comment))
            logEventIomb(de.daltalix.lib.iomb.IOLViewEvent(de.daltalix.lib.iomb.IOLViewEvent.IOLViewEventType.Refreshed, category, comment))
        }

        if (flags and FLAG_SKIP_SAVE_POINT == 0) {
            sLastCategory = category
            sLastComment = comment
        }
    }

    @JvmStatic
    fun logEventViewDisappeared(category: String, comment: String?)
    {
        logMe("IOL: View disappeared, cat = $category, comment = $comment")
        // Wenn die Comment-Info gleich wie beim View Appeared wäre, wäre es egal ob wir hier komplett ohne Comment, oder mit dem Comment vom Appeared-Event vergleichen
        // Anders: egal. Ignorieren, wir vergleichen nicht das Comment.

        if (TextUtils.equals(sLastCategory, category)) {
            sLastCategory = null
            sLastComment = null
        }
    }

    @JvmStatic
    fun logEventAdvertisementOpen()
    {
        if (sInitialized && sTrackingEnabled && trackingAllowed) {
            logMe("IOL: Advertisement Open")
            logEvent(IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Open))
            logEventIomb(de.daltalix.lib.iomb.IOLAdvertisementEvent(de.daltalix.lib.iomb.IOLAdvertisementEvent.IOLAdvertisementEventType.Open))
        }
    }

    @JvmStatic
    fun logEventAdvertisementClose()
    {
        if (sInitialized && sTrackingEnabled && trackingAllowed) {
            logMe("IOL: Advertisement Close")
            logEvent(IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Close))
            logEventIomb(de.daltalix.lib.iomb.IOLAdvertisementEvent(de.daltalix.lib.iomb.IOLAdvertisementEvent.IOLAdvertisementEventType.Close))
        }
    }

    @JvmStatic
    fun onAllActivitiesStopped()
    {
        // Clears the saved view, so the next appearance of the same category is sent as a new
        // Appeared event.
        sLastCategory = null
        sLastComment = null
    }

    // Parsed as (subscription pulled once and no subscription) or (no Google Play payment resource
    // flag); with that flag false, tracking is allowed whatever the subscription state.
    private val trackingAllowed: Boolean
        get() = PaymentHelper.hasSubscriptionPulledOnce() && !PaymentHelper.hasAnySubscription() || !ContextProvider.getAnyContext().resources.getBoolean(R.bool.hasGooglePlayPayment)

    private fun logEvent(event: IOLEvent)
    {
        iolSession.logEvent(event)
    }

    private fun logEventIomb(event: de.daltalix.lib.iomb.IOLEvent)
    {
        // Does nothing while no IOMB measurement exists.
        iombInstance?.logEvent(event)
    }

    private fun logMe(s: String)
    {
        // DEBUG is a compile-time false, so no log output is produced.
        if (DEBUG) {
            Log.d(TAG, s)
        }
    }
}
