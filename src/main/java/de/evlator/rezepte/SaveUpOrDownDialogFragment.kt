/*
 * Offers two buttons, one calling FirebaseStorageProvider.saveAllDataForUser and the other
 * FirebaseStorageProvider.getDataForUser. Each button makes its call and then dismisses the dialog
 * straight away, so this dialog never shows an outcome. The companion creates the dialog and shows
 * it under a fixed tag, and uses that tag to close it or to check for it.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseStorageProvider
import kotlin.jvm.JvmStatic

class SaveUpOrDownDialogFragment : AbstractDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.RecipeRatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_save_up_or_down, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_save_up)?.apply {
            setOnClickListener {
                doSaveUp()
            }
        }
        view.findViewById<View>(R.id.btn_save_down)?.apply {
            setOnClickListener {
                doSaveDown()
            }
        }
    }

    private fun doSaveDown() {
        // The dialog closes as soon as this call returns; no result is awaited.
        FirebaseStorageProvider.getDataForUser()
        dismissAllowingStateLoss()
    }

    private fun doSaveUp() {
        // Same order as doSaveDown: provider call first, then dismissal with state loss allowed.
        FirebaseStorageProvider.saveAllDataForUser()
        dismissAllowingStateLoss()
    }

    companion object {
        private const val TAG = "SaveUpOrDownDialogFragment"

        @JvmStatic
        fun newInstance(): SaveUpOrDownDialogFragment {
            return SaveUpOrDownDialogFragment()
        }

        @JvmStatic
        fun show(
            fragmentManager: FragmentManager
        ) {
            newInstance().show(fragmentManager, TAG)
        }

        @JvmStatic
        fun closeInstance(
            fragmentManager: FragmentManager
        ) {
            (fragmentManager.findFragmentByTag(TAG) as? SaveUpOrDownDialogFragment)?.dismissAllowingStateLoss()
        }

        /**
         * Any fragment under this tag counts, even one of another class, while closeInstance
         * dismisses only an instance of this class.
         */
        @JvmStatic
        fun hasInstance(
            fragmentManager: FragmentManager
        ) = fragmentManager.findFragmentByTag(TAG) != null

    }

}
