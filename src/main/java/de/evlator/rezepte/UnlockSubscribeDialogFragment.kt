/*
 * Shows a dialog whose title and body text come from string resource ids, along with a subscribe
 * button. newInstance stores both ids in the fragment arguments, and onViewCreated reads them back
 * into the two text views. Tapping the button logs an analytics event, asks a hosting CoreActivity
 * to open its subscription view, and closes the dialog. The companion helpers show, find and
 * dismiss the dialog in a FragmentManager through the shared TAG.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.widget.TextView

class UnlockSubscribeDialogFragment : AbstractDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // apply a custom theme
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_unlock_subscribe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init title
        (view.findViewById<View>(androidx.media.R.id.title) as? TextView)?.also {
            // The title id is read from the arguments bundle filled in newInstance.
            it.text = getString(arguments?.getInt(ARG_TITLE_ID) ?: 0)
        }

        // init text
        (view.findViewById<View>(R.id.text_01) as? TextView)?.also {
            it.text = getString(arguments?.getInt(ARG_TEXT_ID) ?: 0)
        }

        // connect buttons
        view.findViewById<View>(R.id.btn_subscribe)?.apply {
            this.setOnClickListener {
                // Unlike the open event, this click event carries no label.
                AnalyticsHelper.trackEvent(activity, TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, null)
                (activity as? CoreActivity)?.showSubscriptionView()
                // The dialog closes even when the host is not a CoreActivity.
                dismiss()
            }
        }

        // tracking
        AnalyticsHelper.trackEvent(context, TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_OPEN, TRACK_EVENT_LABEL_LAYER)
    }

    companion object {
        /**
         * show, closeInstance and hasInstance all locate the dialog under this tag.
         */
        private const val TAG = "UnlockSubscribeDialogFragment"

        private val TRACK_EVENT_CATEGORY = "Subscribe_Dialog"
        private val TRACK_EVENT_ACTION_OPEN = "Show_Subscribe_Dialog"
        private val TRACK_EVENT_ACTION_CLICK = "Start_Subscribe_Process"
        private val TRACK_EVENT_LABEL_LAYER = "Layer"

        /**
         * These keys only need to match between newInstance and onViewCreated.
         */
        private val ARG_TITLE_ID = "a"
        private val ARG_TEXT_ID = "b"

        @JvmStatic
        fun newInstance(titleResId: Int, textResId: Int): UnlockSubscribeDialogFragment {
            return UnlockSubscribeDialogFragment().apply {
                val args = Bundle()

                // define content and pass as arguments
                args.putInt(ARG_TITLE_ID, titleResId)
                args.putInt(ARG_TEXT_ID, textResId)
                arguments = args
            }
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager, titleResId: Int, textResId: Int) {
            this.newInstance(titleResId, textResId).show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            val frg = fragmentManager.findFragmentByTag(TAG)
            // The type check leaves any other fragment under the same tag alone.
            if (frg is UnlockSubscribeDialogFragment) {
                frg.dismiss()
            }
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            // Unlike closeInstance, this counts any fragment found under TAG, whatever its type.
            return fragmentManager.findFragmentByTag(TAG) != null
        }
    }
}
