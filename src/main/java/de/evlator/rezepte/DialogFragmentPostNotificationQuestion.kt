/*
 * Asks whether the user wants to receive notifications and records the answer as an analytics
 * event. Creating the dialog marks it as shown in AbstractAppContext. Yes opens the notification
 * settings; both buttons log their own event, set isTracked and then call doDismiss. Any other way
 * the dialog ends logs a closed event in onDismiss instead, so a closed event does not follow an
 * answer. The companion finds the instance by TAG and accepts a null fragment manager.
 */
package de.evlator.rezepte

import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import de.evlator.rezeptebase.R

/**
 * Der Dialog soll fragen, ob das Nachrichtenreceiving aktiviert werden kann.
 */
class DialogFragmentPostNotificationQuestion : AbstractDialogFragment() {
    // Init
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DefaultDialog)

        // als gezeigt vermerken
        AbstractAppContext.markPostNotificationDialogShown()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_post_notification_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_yes)?.setOnClickListener { onYesClicked() }
        view.findViewById<View>(R.id.btn_no)?.setOnClickListener { onNoClicked() }
        when {
            // Only the EatClub UI variant rebuilds the text; otherwise the layout's own text is
            // kept.
            resources.getBoolean(R.bool.uiVersionEatClub) -> {
                (view.findViewById<View>(R.id.text) as? TextView)?.run {
                    val highlightColor = ResourcesCompat.getColor(context.resources, R.color.fragment_post_notification_text_color_highlight, null)
                    // Worked example: if text_01 has 10 characters, the space makes start 11, and
                    // the span covers index 11 up to 11 plus the length of text_02.
                    val ssb = SpannableStringBuilder(context.getString(R.string.fragment_post_notification_text_01)).append(' ')
                    // nur der zweite Textteil wird hervorgehoben
                    val start = ssb.length
                    ssb.append(context.getString(R.string.fragment_post_notification_text_02))
                    // SPAN_INCLUSIVE_EXCLUSIVE excludes text inserted at the span's end, so the
                    // text_03 appended next stays in the normal colour.
                    ssb.setSpan(ForegroundColorSpan(highlightColor), start, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    ssb.append(context.getString(R.string.fragment_post_notification_text_03))
                    this.text = ssb
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Every pause calls doDismiss, whether or not the user answered.
        doDismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The closed event is logged only when no button was pressed, which avoids a second event
        // for one answer; isTracked is a plain field, so after recreation it starts as false
        // again.
        if (!isTracked) {
            AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLOSED, TRACK_EVENT_LABEL)
            isTracked = true
        }
    }

    // Me
    private fun onYesClicked() {
        AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_YES, TRACK_EVENT_LABEL)
        isTracked = true
        AbstractAppContext.openNotificationSettings()
        doDismiss()
    }

    // Me
    private fun onNoClicked() {
        AnalyticsHelper.trackEvent(ContextProvider.getAnyContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_NO, TRACK_EVENT_LABEL)
        isTracked = true
        doDismiss()
    }

    // Members
    private var isTracked = false

    // Companion
    companion object {
        /**
         * The tag differs from the class name; hasInstance and closeInstance find only dialogs
         * shown with this exact tag through show.
         */
        const val TAG = "DialogFragmentNotificationSettingsQuestion"

        // Tracking
        private const val TRACK_EVENT_CATEGORY = "post_notification"
        private const val TRACK_EVENT_ACTION_CLOSED = "closed"
        private const val TRACK_EVENT_ACTION_YES = "accepted"
        private const val TRACK_EVENT_ACTION_NO = "denied"
        private const val TRACK_EVENT_LABEL = "onStatus"

        @JvmStatic
        fun closeInstance(manager: FragmentManager?) {
            manager?.findFragmentByTag(TAG)?.run { this as? DialogFragmentPostNotificationQuestion }?.doDismiss()
        }

        @JvmStatic
        fun hasInstance(manager: FragmentManager?): Boolean {
            // With a null manager the comparison is null != null, so the result is false.
            return manager?.findFragmentByTag(TAG) != null
        }

        @JvmStatic
        fun newInstance() = DialogFragmentPostNotificationQuestion()

        @JvmStatic
        fun show(fm: FragmentManager) {
            newInstance().show(fm, TAG)
        }
    }
}
