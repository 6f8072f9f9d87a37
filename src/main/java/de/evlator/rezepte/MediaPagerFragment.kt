/*
 * Shows a full-screen pager of recipe media pages, with ad pages mixed in under negative ids, and
 * the controls that act on whichever page is current. newInstance builds the id list, inserting
 * ads, and stores it in the arguments. onCreate, onViewCreated and the saved-state callbacks turn
 * that into a consistent pair of currentPageIdx and currentRecipeId. The page-change callback then
 * keeps that pair in sync with the pager, and the buttons find the current page's child fragment
 * to forward commands to. Lifecycle methods register and unregister listeners in pairs, onStart
 * with onStop and onViewCreated with onDestroyView.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import de.lorvanix.eatclub.R
import de.evlator.ads.AdsFactory
import de.evlator.data.DatabaseHelper
import de.evlator.data.Recipe
import de.evlator.iol.IOLSession
import de.evlator.model.IOnMediaPageStateChangedListener
import de.evlator.model.ISomeSortOfMediaPlayer
import de.evlator.model.ISystemVolumeChangedListener
import de.evlator.model.MediaPagerAdapterV2
import de.evlator.model.Tracker
import de.evlator.transition.ChangeEmbeddedImageTransform
import de.evlator.util.SystemVolumeHelper

/**
 * Each control button reaches the current page by scanning the pager's attached item views for a
 * Recipe tag on player_root that matches currentRecipeId, then finding the child fragment tagged
 * "f" plus that holder's item id.
 */
class MediaPagerFragment : AbstractFragment(), IOnMediaPageStateChangedListener, ISystemVolumeChangedListener {

    // ids of -2 and below mark ad pages
    private var currentRecipeId = -1
        set(value) {
            // The setter runs only on a real change and calls updateUi before storing the value.
            // Views are still null during onCreate, so updateUi does nothing there. An id of -1
            // counts as media, not as an ad.
            if (value != field) {
                when {
                    -2 >= value -> updateUi(isMedia = false)
                    else -> updateUi(isMedia = true)
                }
                field = value
            }
        }
    /**
     * RecyclerView.NO_POSITION (-1) means no page is known yet; onViewCreated resolves it against
     * currentItemIds.
     */
    private var currentPageIdx = RecyclerView.NO_POSITION
    /**
     * These are the pager's ids in order, recipes and ads together. It is handed to the adapter as
     * is and written back into saved state and the recipe screen.
     */
    private val currentItemIds = mutableListOf<Int>()

    private var viewPager: ViewPager2? = null
    private var pagerAdapter: MediaPagerAdapterV2? = null
    /**
     * This handler exists only between onViewCreated and onDestroyView and carries only the
     * delayed page-view tracking message.
     */
    private var aHandler: Handler? = null

    /**
     * If the fragment has no tag, string templating gives "null_main".
     */
    override val transitionMainName: String get() = "${tag}_main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved bundle takes priority over the creation arguments. Missing keys fall back to
        // NO_POSITION and -1, which onViewCreated then resolves.
        if (null != savedInstanceState) {
            currentPageIdx = savedInstanceState.getInt(ARGS_PAGE_IDX, RecyclerView.NO_POSITION)
            currentRecipeId = savedInstanceState.getInt(ARGS_RECIPE_ID, -1)
            savedInstanceState.getIntArray(ARGS_RECIPE_ID_LIST)?.let { currentItemIds.addAll(it.toList()) }
        } else {
            arguments?.let {
                currentPageIdx = it.getInt(ARGS_PAGE_IDX, RecyclerView.NO_POSITION)
                currentRecipeId = it.getInt(ARGS_RECIPE_ID, -1)
                it.getIntArray(ARGS_RECIPE_ID_LIST)?.let { ids -> currentItemIds.addAll(ids.toList()) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_pager_v2, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        setToolbarSearchEnabled(false)
        setToolbarMoreOptionsEnabled(false)
        setToolbarTitle(arguments?.getString(ARGS_TITLE))
        val color = ResourcesCompat.getColor(ContextProvider.getAnyContext().resources, R.color.toolbarColorDefault, null)
        (layout.findViewById<View?>(R.id.viewPager) as? ViewPager2)?.let { pager ->
            viewPager = pager
            pager.offscreenPageLimit = 1
            pager.isUserInputEnabled = false
            // With only a starting id and no list, the list is just that one id.
            if (currentItemIds.isEmpty() && -1 != currentRecipeId) {
                currentItemIds.add(currentRecipeId)
            }
            // When no starting id is known, the saved index is used if it lies in range; otherwise
            // the first entry is used. An empty list leaves no current page.
            if (-1 == currentRecipeId) {
                if (currentItemIds.isNotEmpty()) {
                    if (0 <= currentPageIdx && currentItemIds.size > currentPageIdx) {
                        currentRecipeId = currentItemIds[currentPageIdx]
                    } else {
                        currentRecipeId = currentItemIds[0]
                        currentPageIdx = 0
                    }
                } else {
                    currentPageIdx = RecyclerView.NO_POSITION
                }
            }
            // The index and the id may disagree, for example after the list gained ad entries. In
            // that case the id wins: its first occurrence sets the index. For example, with ids
            // [5,7,9], id 7 and index 0, the scan stops at 1. An id that isn't in the list falls
            // back to index 0 and id 5.
            if (0 <= currentPageIdx && currentPageIdx < currentItemIds.size) {
                if (currentItemIds[currentPageIdx] != currentRecipeId) {
                    currentPageIdx = 0
                    while (currentPageIdx < currentItemIds.size && currentItemIds[currentPageIdx] != currentRecipeId) {
                        ++currentPageIdx
                    }
                    if (currentPageIdx == currentItemIds.size) {
                        currentPageIdx = 0
                        currentRecipeId = currentItemIds[0]
                    }
                }
            } else {
                // When the index is out of range but the list isn't empty, the same search by id
                // runs from the start.
                if (currentItemIds.isNotEmpty()) {
                    currentPageIdx = 0
                    while (currentPageIdx < currentItemIds.size && currentItemIds[currentPageIdx] != currentRecipeId) {
                        ++currentPageIdx
                    }
                    if (currentPageIdx == currentItemIds.size) {
                        currentPageIdx = 0
                        currentRecipeId = currentItemIds[0]
                    }
                } else {
                    currentPageIdx = RecyclerView.NO_POSITION
                }
            }
            // The adapter receives this fragment twice, once as host and once as state listener,
            // along with the shared id list and the default toolbar colour.
            val adapter = MediaPagerAdapterV2(this, currentItemIds, color, tag, this)
            pager.adapter = adapter
            // The jump is not animated, so the pager opens directly on the resolved page.
            if (0 <= currentPageIdx) {
                pager.setCurrentItem(currentPageIdx, false)
            }
            pagerAdapter = adapter
        }
        layout.findViewById<View?>(R.id.btn_mute)?.setOnClickListener { onMuteClicked() }
        layout.findViewById<View?>(R.id.btn_close)?.setOnClickListener { onCloseClicked() }
        layout.findViewById<View?>(R.id.btn_to_the_recipe)?.setOnClickListener { onToRecipeClicked() }
        layout.findViewById<View?>(R.id.btn_next_media)?.setOnClickListener { onNextMediaClicked() }
        // Both back and close pop via the activity's back handling.
        layout.findViewById<View?>(R.id.btn_back)?.setOnClickListener { onCloseClicked() }
        layout.findViewById<View?>(R.id.btn_play_pause)?.setOnClickListener { onPlayPauseClicked() }
        layout.findViewById<View?>(R.id.btn_skip_ad)?.setOnClickListener { onSkipContentRequested() }

        // A single delayed message tracks the current id once more after TRACK_MIN_TIME (600000
        // ms, ten minutes), provided the view still exists. It is not re-sent, so a view tracks
        // this way at most once.
        if (null == aHandler) {
            aHandler = Handler(Looper.getMainLooper()) { message ->
                when (message.what) {
                    MSG_TRACK_PAGE_VIEW -> {
                        Tracker.track(null, currentRecipeId, Tracker.TRACK_TYPE_PAGE_VIEW, 1, null)
                        true
                    }
                    else -> false
                }
            }
        }
        aHandler?.sendEmptyMessageDelayed(MSG_TRACK_PAGE_VIEW, TRACK_MIN_TIME)

        // The immediate tracking goes through the analytics path; the delayed message uses Tracker
        // instead.
        trackPageView()
    }

    override fun onDestroyView() {
        // The pager's position is captured into the fields so that a recreated view, for example
        // after returning from the back stack, reopens on the same page. An empty or missing
        // adapter leaves NO_POSITION and -1. A negative current item stores 0 as the id.
        viewPager?.let {
            currentPageIdx = RecyclerView.NO_POSITION
            currentRecipeId = -1
            (pagerAdapter?.takeIf { 0 < it.itemCount })?.let { adapter ->
                currentPageIdx = it.currentItem
                currentRecipeId = if (0 <= currentPageIdx) adapter.getRecipeId(currentPageIdx) else 0
            }
            // The adapter is detached before the references are dropped, so the pager no longer
            // holds it.
            it.adapter = null
        }
        pagerAdapter = null
        viewPager = null
        // Pending tracking messages are dropped so nothing fires after the view is gone.
        aHandler?.removeCallbacksAndMessages(null)
        aHandler = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Because the callback and the volume listener are registered only while started, page
        // changes and mute changes made while stopped are not observed here. onResume replays the
        // selection to make up for that.
        viewPager?.registerOnPageChangeCallback(pageChangeCallback)
        SystemVolumeHelper.registerListener(this)
    }

    override fun onStop() {
        viewPager?.unregisterOnPageChangeCallback(pageChangeCallback)
        SystemVolumeHelper.unregisterListener(this)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written when there is no valid page or the id is 0. Restoration then uses the
        // defaults.
        if (0 <= currentPageIdx && 0 != currentRecipeId) {
            outState.putInt(ARGS_PAGE_IDX, currentPageIdx)
            outState.putInt(ARGS_RECIPE_ID, currentRecipeId)
            outState.putIntArray(ARGS_RECIPE_ID_LIST, currentItemIds.toIntArray())
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            // This runs after onViewCreated and replaces the list and position with the saved
            // values. Here the id's default is 0 rather than -1.
            currentItemIds.clear()
            currentPageIdx = it.getInt(ARGS_PAGE_IDX, RecyclerView.NO_POSITION)
            currentRecipeId = it.getInt(ARGS_RECIPE_ID)
            it.getIntArray(ARGS_RECIPE_ID_LIST)?.let { ids -> currentItemIds.addAll(ids.toList()) }
        }
    }

    override fun onResume() {
        super.onResume()
        updateIconVolume()
        if (RecyclerView.NO_POSITION != currentPageIdx) {
            // Replaying the selection on every resume re-tracks the page and tells the current
            // player it is on top, even when no page change happened.
            pageChangeCallback.onPageSelected(currentPageIdx)
        }
    }

    override fun onRefreshAd() {
        pagerAdapter?.onRefreshAd()
    }

    override fun onDestroyAd() {
        pagerAdapter?.onDestroyAd()
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // A null adapter maps to -1, and item ids are narrowed to Int.
            currentRecipeId = pagerAdapter?.getItemId(position)?.toInt() ?: -1
            currentPageIdx = position
            try {
                // ViewPager2's first child is its internal RecyclerView, so only pages that are
                // currently attached can be matched. Tracking and player notification happen only
                // when the selected page's view carries a matching Recipe tag.
                viewPager?.let { pager ->
                    (pager.getChildAt(0) as? RecyclerView)?.let { views ->
                        for (idx in 0 until views.childCount) {
                            views.getChildAt(idx)?.findViewById<View?>(R.id.player_root)?.tag?.let { tag ->
                                (tag as? Recipe)?.also { recipe ->
                                    if (currentRecipeId == recipe.id) {
                                        trackPageView()
                                        informPageOnTop(recipe.id)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Any failure while walking the views is printed and ignored, so a page change
                // never crashes the fragment.
                t.printStackTrace()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
    }

    /**
     * Sends onTop to the player whose Recipe id equals itemId and onBackground to every other
     * attached page that carries a Recipe tag. Views without such a tag are skipped. A holder
     * whose item id is NO_ID is not used to look up a fragment.
     */
    private fun informPageOnTop(itemId: Int) {
        viewPager?.let { pager ->
            (pager.getChildAt(0) as? RecyclerView)?.let { views ->
                for (idx in 0 until views.childCount) {
                    views.getChildAt(idx)?.findViewById<View?>(R.id.player_root)?.tag?.let { tag ->
                        (tag as? Recipe)?.also { recipe ->
                            if (itemId == recipe.id) {
                                var holder: RecyclerView.ViewHolder? = views.getChildViewHolder(views.getChildAt(idx))
                                if (RecyclerView.NO_ID == holder?.itemId) {
                                    holder = null
                                }
                                holder?.let { h ->
                                    (childFragmentManager.findFragmentByTag("f" + h.itemId) as? ISomeSortOfMediaPlayer)?.let { player ->
                                        player.onTop()
                                    }
                                }
                            } else {
                                var holder: RecyclerView.ViewHolder? = views.getChildViewHolder(views.getChildAt(idx))
                                if (RecyclerView.NO_ID == holder?.itemId) {
                                    holder = null
                                }
                                holder?.let { h ->
                                    (childFragmentManager.findFragmentByTag("f" + h.itemId) as? ISomeSortOfMediaPlayer)?.let { player ->
                                        player.onBackground()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to the numeric id as text when the database has no recipe for it.
     */
    override val trackingInfo: String? get() = DatabaseHelper.getRecipe(currentRecipeId)?.name ?: "${currentRecipeId}"

    /**
     * Returns the id as text only if the recipe exists, and null otherwise.
     */
    private fun getTrackingInfoShort(): String? = DatabaseHelper.getRecipe(currentRecipeId)?.let { currentRecipeId.toString() }

    /**
     * The path is TAG_TRACKING + "/" + trackingInfo, for example "x/Pasta". If it exceeds the
     * analytics size limit, the short form is used instead. When the recipe is unknown, the short
     * form's null is appended as "null".
     */
    override fun trackPageView() {
        if (TAG_TRACKING.isNotBlank()) {
            val trackingPath = StringBuilder(TAG_TRACKING).append("/").append(trackingInfo).toString()
            val finalTrackingInfo = when (!TextUtils.isEmpty(trackingPath) && AnalyticsHelper.MAX_ALLOWED_TRACKING_STRING_SIZE < trackingPath.length) {
                true -> StringBuilder(TAG_TRACKING).append("/").append(getTrackingInfoShort()).toString()
                else -> trackingPath
            }
            AnalyticsHelper.trackPageView(context, finalTrackingInfo, trackingInfo, activity)
            IOLSession.logEventViewAppeared(TAG_TRACKING, trackingInfo, 0)
        }
    }

    private fun onCloseClicked() {
        coreActivity?.onBackPressed()
    }

    private fun getViewVolume(): ImageView? = view?.findViewById(R.id.btn_mute)

    private fun getViewPlayPause(): ImageView? = view?.findViewById(R.id.btn_play_pause)

    private fun getGroupMedia(): View? = view?.findViewById(R.id.group_media)

    private fun getGroupAd(): View? = view?.findViewById(R.id.group_ad)

    private fun updateIconVolume() {
        // Posting moves the drawable swap onto the view's main-thread queue, whichever thread
        // reports the mute change.
        getViewVolume()?.let { imageView ->
            imageView.post {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(
                        imageView.resources,
                        if (SystemVolumeHelper.isMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_on,
                        null
                ))
            }
        }
    }

    /**
     * Nothing happens once the fragment has no context.
     */
    private fun updatePlayPause(isPlaying: Boolean) {
        context?.resources?.let { resources ->
            getViewPlayPause()?.setImageDrawable(ResourcesCompat.getDrawable(
                    resources,
                    if (isPlaying) R.drawable.ic_pause_shit else R.drawable.ic_play_shit,
                    null
            ))
        }
    }

    /**
     * Only reports about the current page count. An ad switches the controls to ad mode only while
     * it is playing. Id -1 is ignored. Any other id shows the media controls and syncs the
     * play/pause icon.
     */
    fun informOnStateChanged(id: Int, isPlaying: Boolean) {
        if (id == currentRecipeId) {
            when {
                -2 >= id -> if (isPlaying) updateUi(isMedia = false)
                -1 != id -> {
                    updateUi(isMedia = true)
                    updatePlayPause(isPlaying)
                }
            }
        }
    }

    /**
     * Swiping is allowed only in media mode. onViewCreated starts the pager with swiping off, and
     * this method turns it on.
     */
    private fun updateUi(isMedia: Boolean) {
        when {
            isMedia -> {
                getGroupAd()?.visibility = View.GONE
                getGroupMedia()?.visibility = View.VISIBLE
                viewPager?.isUserInputEnabled = true
            }
            else -> {
                getGroupMedia()?.visibility = View.GONE
                getGroupAd()?.visibility = View.VISIBLE
                viewPager?.isUserInputEnabled = false
            }
        }
    }

    private fun onMuteClicked() {
        SystemVolumeHelper.onMuteClicked()
    }

    /**
     * Advances only if the finished media belongs to the current page and a later page exists. For
     * example, with 3 ids, index 1 moves to 2 and index 2 stays. With index -1 and a non-empty
     * list, it moves to page 0.
     */
    override fun onPlayMediaFinished(recipeId: Int) {
        if (recipeId == currentRecipeId) {
            if (0 > currentPageIdx ||
                    currentItemIds.size > currentPageIdx + 1) {
                if (currentPageIdx < currentItemIds.size - 1) {
                    viewPager?.setCurrentItem(currentPageIdx + 1, true)
                }
            }
        }
    }

    /**
     * Does nothing on the last page.
     */
    private fun onNextMediaClicked() {
        if (currentPageIdx < currentItemIds.size - 1) {
            viewPager?.setCurrentItem(currentPageIdx + 1, true)
        }
    }

    /**
     * Forwards play/pause to the current page's player fragment only. It is ignored when that page
     * is not attached or has no Recipe tag.
     */
    private fun onPlayPauseClicked() {
        viewPager?.let { pager ->
            (pager.getChildAt(0) as? RecyclerView)?.let { views ->
                for (idx in 0 until views.childCount) {
                    views.getChildAt(idx)?.findViewById<View?>(R.id.player_root)?.tag?.let { tag ->
                        (tag as? Recipe)?.let { recipe ->
                            if (currentRecipeId == recipe.id) {
                                var holder: RecyclerView.ViewHolder? = views.getChildViewHolder(views.getChildAt(idx))
                                if (RecyclerView.NO_ID == holder?.itemId) {
                                    holder = null
                                }
                                holder?.let { h ->
                                    (childFragmentManager.findFragmentByTag("f" + h.itemId) as? ISomeSortOfMediaPlayer)?.let { player ->
                                        player.onPlayPauseClicked()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same lookup as play/pause, but asks the current player to skip its content. The skip-ad
     * button uses this.
     */
    private fun onSkipContentRequested() {
        viewPager?.let { pager ->
            (pager.getChildAt(0) as? RecyclerView)?.let { views ->
                for (idx in 0 until views.childCount) {
                    views.getChildAt(idx)?.findViewById<View?>(R.id.player_root)?.tag?.let { tag ->
                        (tag as? Recipe)?.let { recipe ->
                            if (currentRecipeId == recipe.id) {
                                var holder: RecyclerView.ViewHolder? = views.getChildViewHolder(views.getChildAt(idx))
                                if (RecyclerView.NO_ID == holder?.itemId) {
                                    holder = null
                                }
                                holder?.let { h ->
                                    (childFragmentManager.findFragmentByTag("f" + h.itemId) as? ISomeSortOfMediaPlayer)?.let { player ->
                                        player.onSkipContentRequested()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the current id, index and the full id list, ad ids included, with the trends title.
     */
    private fun onToRecipeClicked() {
        (coreActivity as? CoreActivity)?.let { coreActivity ->
            coreActivity.onRecipeClicked(
                    currentRecipeId,
                    currentPageIdx,
                    currentItemIds.toIntArray(),
                    getString(R.string.current_trends_title),
                    null,
                    true
            )
        }
    }

    override fun onMuteChanged(isMuted: Boolean) {
        updateIconVolume()
    }

    /**
     * Volume level changes need no UI update here; only the mute state is shown.
     */
    override fun onVolumeChanged(newVolumeRatio: Float) {
    }

    companion object {
        const val TAG = "MediaPagerFragment"

        private const val DEBUG_LOG = false
        private const val ARGS_PAGE_IDX = "pit:media_pager:current_page_idx"
        private const val ARGS_RECIPE_ID = "pit:media_pager:current_item_id"
        private const val ARGS_RECIPE_ID_LIST = "pit:media_pager:item_id_list"
        private const val ARGS_TITLE = "pit:media_pager:title"

        /**
         * This is the handler's only message code; the handler ignores any other.
         */
        private const val MSG_TRACK_PAGE_VIEW = 1

        /**
         * Delay after which the current item is tracked once more.
         */
        private const val TRACK_MIN_TIME = 10 * 60 * 1000L

        private fun logMe(msg: String) {
        }

        /**
         * Replaces the main container and adds to the back stack, so back returns to the previous
         * screen. With animation on and a shared view given, that view's transition name is
         * "media_<id>_image". Bounds, transform and embedded-image changes then run together.
         */
        @JvmStatic
        fun newTransaction(manager: FragmentManager, sharedImageView: View?, targetRecipeId: Int, targetRecipeIds: IntArray?, title: String?, animate: Boolean): FragmentTransaction {
            val nextFragment = newInstance(targetRecipeId, targetRecipeIds, title)
            val transaction = manager.beginTransaction()
                    .replace(R.id.fragment_container_main, nextFragment, TAG)
                    .addToBackStack(null)
            if (animate) {
                sharedImageView?.let { shared ->
                    transaction.addSharedElement(shared, "media_${targetRecipeId}_image")
                    nextFragment.sharedElementEnterTransition = TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER)
                            .addTransition(ChangeBounds())
                            .addTransition(ChangeTransform())
                            .addTransition(ChangeEmbeddedImageTransform())
                }
            }
            return transaction
        }

        @JvmStatic
        fun newInstance(recipeId: Int, recipeIds: IntArray?, title: String?, firstAdPosition: Int = -1): MediaPagerFragment {
            return MediaPagerFragment().apply {
                arguments = Bundle().apply {
                    logMe("newInstance with recipeId = $recipeId")
                    if (null != recipeIds) {
                        if (recipeIds.isEmpty()) {
                            logMe("empty array")
                        } else {
                            logMe("array filled")
                            repeat(recipeIds.size) { index ->
                                val recipe = DatabaseHelper.getRecipe(recipeIds[index])
                                recipe?.let {
                                    logMe("recipe @ idx $index with id = ${it.id} | name = ${it.name}")
                                }
                            }
                        }
                    } else {
                        logMe("no array")
                    }
                    // Leaving out -1 lets onViewCreated fall back to the index and then to the
                    // first entry.
                    if (-1 != recipeId) {
                        putInt(ARGS_RECIPE_ID, recipeId)
                    }
                    val recipeIdList = mutableListOf<Int>()
                    // Without a list, the pager shows just the given id, even when that id is -1.
                    if (null != recipeIds && recipeIds.isNotEmpty()) {
                        recipeIdList.addAll(recipeIds.toList())
                    } else {
                        recipeIdList.add(recipeId)
                    }
                    // Ads are inserted only when they are allowed, the settings exist and the ad
                    // tag URL is not blank.
                    if (AdsFactory.allowedToShowAds() && AdsFactory.isAdPosition(AdsFactory.VIEW_TYPE_MEDIA_PAGER, 0, 0)) {
                        val imaSettings = AdsFactory.getImaAdSettings(ContextProvider.getAnyContext(), AdsFactory.VIEW_TYPE_MEDIA_PAGER, 0, 0)
                        if (null != imaSettings && 0 <= firstAdPosition) {
                            if (!imaSettings.adTagUrl.isNullOrBlank()) {
                                // Ads are placed relative to the starting recipe. If recipeId is
                                // absent, indexOf gives -1 and the first ad goes to
                                // firstAdPosition - 1, or to 0 if that is negative.
                                val position = (recipeIdList.indexOf(recipeId) + firstAdPosition).coerceAtLeast(0)
                                // A position past the end appends the ad instead.
                                if (recipeIdList.size > position) {
                                    recipeIdList.add(position, -2)
                                } else {
                                    recipeIdList.add(-2)
                                }
                                // Later ads get ids -3, -4, and so on, with repeat recipes between
                                // each pair. For example, ids [10,20,30,40,50], start 20,
                                // firstAdPosition 1, repeat 2 gives position 2 and
                                // [10,20,-2,30,40,50]. next is then 5, giving
                                // [10,20,-2,30,40,-3,50]. next becomes 8, which is past size 7, so
                                // insertion stops.
                                if (0 < imaSettings.repeat) {
                                    var next = position + 1 + imaSettings.repeat
                                    var counter = 1
                                    while (recipeIdList.size > next) {
                                        recipeIdList.add(next, -2 - counter++)
                                        next += 1 + imaSettings.repeat
                                    }
                                }
                                // When the ad sits at the starting recipe's own slot, the pager
                                // opens on that ad. onViewCreated then finds -2 in the list.
                                if (0 == firstAdPosition) {
                                    putInt(ARGS_RECIPE_ID, -2)
                                }
                            }
                        }
                    }
                    // The list is always stored, so onCreate always has at least one entry to work
                    // with.
                    putIntArray(ARGS_RECIPE_ID_LIST, recipeIdList.toIntArray())
                    if (!title.isNullOrBlank()) {
                        putString(ARGS_TITLE, title)
                    }
                }
            }
        }

        /**
         * Finds an existing instance by TAG, the tag that newTransaction uses.
         */
        @JvmStatic
        fun hasInstance(manager: FragmentManager?): Boolean = null != manager?.findFragmentByTag(TAG)
    }
}
