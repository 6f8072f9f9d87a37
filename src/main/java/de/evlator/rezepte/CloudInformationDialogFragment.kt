/*
 * Shows a dialog with the fragment_cloud_information layout in the RecipeRatingDialog style, and
 * its ok button closes it. The companion adds it to a FragmentManager under one fixed tag, which
 * is how hasInstance and closeInstance find it later.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R

class CloudInformationDialogFragment : AbstractDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cloud_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lookup is nullable, so a layout without btn_ok still shows, only with no button to
        // close it. dismissAllowingStateLoss also works after the activity has saved its state.
        view.findViewById<View?>(R.id.btn_ok)?.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    companion object {

        private const val TAG = "CloudInformationDialogFragment"

        @JvmStatic
        fun newInstance(): CloudInformationDialogFragment {
            return CloudInformationDialogFragment()
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            newInstance().show(fragmentManager, TAG)
        }

        /**
         * Nothing happens when no fragment of this class is registered under TAG.
         */
        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? CloudInformationDialogFragment)?.dismiss()
        }

        /**
         * Any fragment under TAG counts, whatever its class.
         */
        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            return fragmentManager.findFragmentByTag(TAG) != null
        }
    }
}
