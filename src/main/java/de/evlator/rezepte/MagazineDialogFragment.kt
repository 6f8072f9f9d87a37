/*
 * Shows one magazine's image in a frameless, transparent, cancelable dialog, and on order opens
 * the magazine's link externally. Only the magazine id travels through the arguments and the saved
 * state. The MagazineInfo itself is looked up from AppConfigEatClub in onResume and cached in a
 * field. onResume drops a cached magazine whose id no longer matches, reloads it, dismisses if the
 * id or the magazine is missing, and then draws the image. The companion builds instances with the
 * id argument, and finds, closes or shows them under a fixed tag.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.squareup.picasso.Picasso
import de.lorvanix.eatclub.R
import de.evlator.data.MagazineInfo
import de.evlator.model.AppConfigEatClub
import de.evlator.util.Helper

/**
 * Shows information about the given [MagazineInfo] and allows to order it.
 */
class MagazineDialogFragment : AbstractDialogFragment() {

    /**
     * The id of the magazine to show. It is taken from the saved state first and from the
     * arguments only on first creation, so it survives recreation.
     */
    private var magazineId: String? = null
    /**
     * The cached lookup result, which is never saved; it stays null until onResume resolves it
     * from magazineId.
     */
    private var magazine: MagazineInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_Transparent)
        isCancelable = true

        if (savedInstanceState != null) {
            magazineId = savedInstanceState.getString(ARG_MAGAZINE_ID)
        } else {
            arguments?.let {
                magazineId = it.getString(ARG_MAGAZINE_ID)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_magazine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Taps that arrive before onResume has resolved the magazine are ignored.
        view.findViewById<View>((R.id.btn_order))?.setOnClickListener { magazine?.let { onOrderClicked(it) } }
        view.findViewById<View>(R.id.btn_close)?.setOnClickListener { dismiss() }
    }

    override fun onResume() {
        super.onResume()

        // Example: with a cached magazine for id X and magazineId Y, the cache is cleared so the
        // next block loads Y.
        magazine?.let {
            if (magazineId != null && magazineId != it.magazineId) {
                magazine = null
            }
        }

        magazine ?: run {
            val currentId = magazineId
            if (currentId != null) {
                AppConfigEatClub.getMagazineById(currentId)?.let { magazine = it }
            }
        }

        // dismiss is called, but refreshUi still runs afterwards; with no magazine it clears the
        // image and its tag.
        if (magazineId.isNullOrBlank() || magazine == null) {
            dismiss()
        }

        refreshUi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_MAGAZINE_ID, magazineId)
    }

    private fun refreshUi() {
        val view: View? = view
        val image = ((view?.findViewById<View>(R.id.image)) as? ImageView)
        if (image != null) {
            magazine?.let {
                // The image view's tag holds the last requested URL, so an unchanged URL on
                // repeated resumes starts no new Picasso load. Any earlier request is cancelled
                // before switching URLs, so a late result cannot overwrite the new image.
                val currentUrl = image.tag as? String?
                val urlString = it.imageUrl
                if (currentUrl != urlString) {
                    val picasso = Picasso.get()
                    if (currentUrl != null) picasso.cancelRequest(image)
                    image.tag = urlString
                    // fit scales the image to the view's measured size and centerCrop fills it; a
                    // null URL clears the drawable instead.
                    if (urlString != null) picasso.load(urlString).centerCrop().fit().into(image) else image.setImageDrawable(null)
                }
            } ?: run {
                image.setImageDrawable(null)
                image.tag = null
            }
        }
    }

    /**
     * Called when the user clicks on the order button.
     */
    private fun onOrderClicked(magazine: MagazineInfo) {
        // The order opens imageLink, not imageUrl; a null or blank link makes the tap do nothing.
        val imageLink: String? = magazine.imageLink
        if (!imageLink.isNullOrBlank()) Helper.onExternalLink(imageLink)
    }

    companion object {

        const val TAG = "MagazineDialogFragment"
        private const val ARG_MAGAZINE_ID = "a"


        @JvmStatic
        fun getInstance(magazineId: String): MagazineDialogFragment = MagazineDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_MAGAZINE_ID, magazineId)
            }
        }


        @JvmStatic
        fun hasInstance(fm: FragmentManager): Boolean {
            return if (TAG.isBlank()) {
                throw IllegalStateException("Missing TAG")
            } else {
                fm.findFragmentByTag(TAG) != null
            }
        }


        @JvmStatic
        fun closeInstance(fm: FragmentManager) {
            val fragment = fm.findFragmentByTag(TAG)
            // Only the AppCompatDialogFragment type is checked, so any such dialog stored under
            // this tag is closed.
            if (fragment is AppCompatDialogFragment) {
                fragment.dismissAllowingStateLoss()
            }
        }


        @JvmStatic
        fun showDialog(fm: FragmentManager, magazineId: String) {
            // show commits a fragment transaction, which would throw after the state is saved; in
            // that case the request is dropped, not queued.
            if (fm.isStateSaved == false) {
                getInstance(magazineId).show(fm, TAG)
            }
        }
    }
}
