/*
 * Supplies a ViewPager2 with one player fragment per recipe id, picking an IMA-based fragment or a
 * Kaltura fragment by comparing the id with AdsFactory.IMA_AD_RECIPE_ID and giving each the shared
 * page-state listener. The recipe ids double as stable item ids, so getItemId and containsItem let
 * FragmentStateAdapter tie saved fragment state to ids. A transaction callback stays registered
 * while at least one RecyclerView is attached.
 */
package de.evlator.model

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import de.evlator.ads.AdsFactory
import de.evlator.rezepte.ImaExoFragment
import de.evlator.rezepte.KalturaPlayerFragment

class MediaPagerAdapterV2(
    fragment: Fragment,
    private val recipeIds: MutableList<Int>,
    private val toolbarColor: Int,
    private val fragmentTag: String?,
    private val onMediaPageStateChangedListener: IOnMediaPageStateChangedListener?
) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = recipeIds.size

    private val fragmentTransactionCallback = object : FragmentTransactionCallback() {
        override fun onFragmentPreAdded(fragment: Fragment): OnPostEventListener {
            return super.onFragmentPreAdded(fragment)
        }

        override fun onFragmentPreRemoved(fragment: Fragment): OnPostEventListener {
            return super.onFragmentPreRemoved(fragment)
        }

    }

    override fun createFragment(position: Int): Fragment {
        logMe("createFragment for pos = $position, itemId = ${recipeIds[position]}")
        // ids of -2 and below are played with the IMA player, all others with Kaltura
        return if (recipeIds[position] <= AdsFactory.IMA_AD_RECIPE_ID) {
            ImaExoFragment.newInstance(recipeIds[position]).also {
                it.registerOnMediaPageStateChangedListener(onMediaPageStateChangedListener)
            }
        } else {
            KalturaPlayerFragment.newInstance(recipeIds[position]).also {
                it.registerOnMediaPageStateChangedListener(onMediaPageStateChangedListener)
            }
        }
    }

    /**
     * Positions past the list end map to NO_ID, which is -1, so getRecipeId(5) on a three-item
     * list returns -1.
     */
    override fun getItemId(position: Int): Long = if (position < recipeIds.size) {
        recipeIds[position].toLong()
    } else {
        RecyclerView.NO_ID
    }

    /**
     * Converting back to Int matches getItemId, since every id came from an Int, and lets the
     * library recognise fragments whose recipe id is still in the list.
     */
    override fun containsItem(itemId: Long): Boolean {
        return recipeIds.contains(itemId.toInt())
    }

    fun getRecipeId(pos: Int): Int = getItemId(pos).toInt()

    fun onDestroyAd() {
    }

    fun onRefreshAd() {
    }

    companion object {
        private const val TAG = "MediaPagerAdapterV2"
        private const val SHOW_LOG = false
        @Suppress("KotlinConstantConditions")
        private fun logMe(s: String) {
            if (SHOW_LOG) {
                // Index 1 is the caller of logMe, so the log tag shows the calling class, method
                // and line.
                val reg = Exception().stackTrace[1]
                val cls = reg.className.substring(reg.className.lastIndexOf('.') + 1)
                Log.d("$cls.${reg.methodName}:${reg.lineNumber}", "[$TAG] $s")
            }
        }
    }

    private val recyclerViews = mutableListOf<RecyclerView>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        logMe("recipeIds = $recipeIds")
        // Registering only on the first attach keeps one registration when several RecyclerViews
        // share this adapter.
        if (recyclerViews.isEmpty()) {
            registerFragmentTransactionCallback(fragmentTransactionCallback)
        }
        recyclerViews.add(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.remove(recyclerView)
        // The callback is dropped only after the last RecyclerView detaches, mirroring the
        // first-attach registration.
        if (recyclerViews.isEmpty()) {
            unregisterFragmentTransactionCallback(fragmentTransactionCallback)
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }
}
