/*
 * Announces the cloud feature and offers two ways on: one button opens the login dialog, the other
 * opens CloudNowAvailableMoreInformationDialogFragment. Each button first shows the next dialog in
 * parentFragmentManager and then dismisses this one. The next dialog is skipped when one is
 * already registered under its tag. The companion registers this dialog under a fixed tag for
 * lookup and closing.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R

class CloudNowAvailableDialogFragment : AbstractDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cloud_now_available, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View?>(R.id.btn_create_login)?.setOnClickListener {
            // parentFragmentManager throws once the fragment is detached, so it is reached only
            // while isAdded holds. The dismiss below runs in both cases.
            if (isAdded) {
                if (!LoginDialogFragment.hasInstance(parentFragmentManager)) {
                    LoginDialogFragment.show(parentFragmentManager)
                }
            }

            dismissAllowingStateLoss()
        }

        // Works like the login button, but leads to the more-information dialog instead.
        view.findViewById<View?>(R.id.btn_more_info)?.setOnClickListener {
            if (isAdded) {
                if (!CloudNowAvailableMoreInformationDialogFragment.hasInstance(parentFragmentManager)) {
                    CloudNowAvailableMoreInformationDialogFragment.show(parentFragmentManager)
                }
            }

            dismissAllowingStateLoss()
        }
    }

    companion object {

        private const val TAG = "CloudNowAvailableDialogFragment"

        @JvmStatic
        fun newInstance(): CloudNowAvailableDialogFragment {
            return CloudNowAvailableDialogFragment()
        }

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            newInstance().show(fragmentManager, TAG)
        }

        /**
         * The cast makes this a no-op when the fragment under TAG is missing or of another class.
         */
        @JvmStatic
        fun closeInstance(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? CloudNowAvailableDialogFragment)?.dismiss()
        }

        @JvmStatic
        fun hasInstance(fragmentManager: FragmentManager): Boolean {
            return fragmentManager.findFragmentByTag(TAG) != null
        }
    }
}
