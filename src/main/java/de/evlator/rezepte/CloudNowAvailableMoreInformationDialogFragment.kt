/*
 * Shows further details about the cloud feature; CloudNowAvailableDialogFragment opens it from its
 * more-info button. Its single button opens the login dialog in parentFragmentManager, unless one
 * is already registered, and then closes this dialog. The companion registers, finds and closes it
 * under one fixed tag.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R

class CloudNowAvailableMoreInformationDialogFragment : AbstractDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cloud_now_available_more_information, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        layout.findViewById<View?>(R.id.btn_create_login)?.setOnClickListener {
            // parentFragmentManager would throw on a detached fragment, so the login dialog is
            // opened only while this one is attached. The dismiss still runs either way.
            if (isAdded) {
                if (!LoginDialogFragment.hasInstance(parentFragmentManager)) {
                    LoginDialogFragment.show(parentFragmentManager)
                }
            }

            dismissAllowingStateLoss()
        }
    }

    companion object {

        private const val TAG = "CloudNowAvailableMoreInformationDialogFragment"

        @JvmStatic
        fun newInstance(): CloudNowAvailableMoreInformationDialogFragment {
            return CloudNowAvailableMoreInformationDialogFragment()
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            newInstance().show(fragmentManager, TAG)
        }

        /**
         * Uses dismissAllowingStateLoss, so this can be called after the manager has saved its
         * state without the exception a plain commit raises there.
         */
        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? CloudNowAvailableMoreInformationDialogFragment)?.dismissAllowingStateLoss()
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
