/*
 * A fragment that shows one recipe's details and plays its video in a Kaltura player borrowed from
 * KalturaPlayerHelper. onCreate reads the recipe id from saved state or arguments. onStart loads
 * the recipe, attaches the player view, loads the media and registers player listeners; onStop
 * detaches everything and stashes the player again. Playback is gated by startPlayingIfReady,
 * which onTop sets and onBackground clears. When the player reports READY, a delayed play is
 * posted, and the playing event pauses again if the page is no longer on top. A finished or
 * skipped video notifies the registered page listeners and analytics.
 */
package de.evlator.rezepte

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.kaltura.netkit.utils.ErrorElement
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.ads.AdController
import com.kaltura.playkit.player.PKAspectRatioResizeMode
import com.kaltura.playkit.plugins.ads.AdEvent
import com.kaltura.playkit.plugins.ads.AdInfo
import com.kaltura.tvplayer.KalturaPlayer
import com.squareup.picasso.Picasso

import de.lorvanix.eatclub.R
import de.evlator.data.DatabaseHelper
import de.evlator.data.Recipe
import de.evlator.model.IOnMediaPageStateChangedListener
import de.evlator.model.ISomeSortOfMediaPlayer
import de.evlator.model.ISystemVolumeChangedListener
import de.evlator.ui.PlaybackControlsView
import de.evlator.util.KalturaPlayerHelper
import de.evlator.util.Log
import de.evlator.util.SystemVolumeHelper

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * This fragment will containt the Kaltura player for the given [de.evlator.data.Recipe].
 */
class
/**
 * Volume callbacks come from SystemVolumeHelper only while the page is on top, and playback
 * callbacks such as onTop, onBackground and onPlayPauseClicked come through
 * ISomeSortOfMediaPlayer.
 */
KalturaPlayerFragment
    : AbstractBaseFragment()
    , ISystemVolumeChangedListener
    , ISomeSortOfMediaPlayer
{
    // Combines the class tag and the recipe id, for example "KalturaPlayerFragment_7" for recipe
    // 7; it gives "KalturaPlayerFragment_-1" before onCreate has read an id.
    fun getUNIQUE_TAG() = TAG + '_' + recipeId

    // Holds a player only between onStart and onStop; outside that window it is null, and every
    // use goes through a safe call.
    private var player: KalturaPlayer? = null
    // Stays -1 when neither saved state nor arguments carry an id; DatabaseHelper.getRecipe is
    // then called with -1.
    private var recipeId = -1
    private var currentRecipe: Recipe? = null
    // The last state reported by the stateChanged listener; updatePlayPause and onTop compare it
    // with READY.
    private var playerState: PlayerState? = null
    // True only while the page is on top; it decides whether onResume starts playback and whether
    // the playing event keeps playing or pauses.
    private var startPlayingIfReady = false
    // Once set it is never reset, not even in onStop, so it records that playback happened at
    // least once during this fragment's lifetime.
    private var wasPlaying = false
    // Iteration works on a snapshot, so a listener can unregister from inside onPlayMediaFinished
    // while triggerOnMediaPlayFinished is looping.
    private val onMediaPageStateChangedCallbacks = CopyOnWriteArrayList<IOnMediaPageStateChangedListener>()

    // Only logs the outcome of the media load; a failed load does not change any state or UI.
    private val entryLoadListener = KalturaPlayer.OnEntryLoadListener { mediaOptions, mediaEntry, error: ErrorElement? ->
        if (error != null) logMe("onEntryLoadError = ${error.message}")
        else logMe("onEntryLoadComplete entry = ${mediaEntry.id}")
    }

    init {
        // the tracking tag (path)
        TAG_TRACKING = "/PlayerView"
    }

    // Each getter looks the view up again on every access and yields null when there is no view,
    // so UI updates before onCreateView or after the view is gone do nothing.
    private val titleView get() = view?.findViewById(androidx.media.R.id.title) as? TextView?
    private val ratingView get() = view?.findViewById(R.id.rating) as? ImageView?
    private val preparationView get() = view?.findViewById(R.id.preparation_time) as? TextView?
    private val difficultyView get() = view?.findViewById(R.id.difficulty_level) as? TextView?
    private val caloriesView get() = view?.findViewById(R.id.calories) as? TextView?
    private val btnPlay get() = view?.findViewById<View>(R.id.btn_play)
    private val playerControls get() = view?.findViewById<PlaybackControlsView>(R.id.player_controls)
    private val progressBar get() = view?.findViewById<View>(R.id.progressBar)
    private val mediaContainer get() = view?.findViewById<ViewGroup>(R.id.media_container)
    private val curtain get() = view?.findViewById<ImageView>(R.id.media_curtain)

    @Suppress("unused")
    fun registerOnMediaPageStateChangedListener(listener: IOnMediaPageStateChangedListener?) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // event.
        if (null != listener && !onMediaPageStateChangedCallbacks.contains(listener))
            onMediaPageStateChangedCallbacks.add(listener)
    }

    @Suppress("unused")
    fun unregisterOnMediaPageStateChangedListener(listener: IOnMediaPageStateChangedListener?) {
        if (null != listener) onMediaPageStateChangedCallbacks.remove(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments set by newInstance; a missing key gives -1.
        when  {
            null != savedInstanceState -> recipeId = savedInstanceState.getInt(ARG_RECIPE_ID, -1)
            null != arguments -> recipeId = arguments!!.getInt(ARG_RECIPE_ID, -1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_RECIPE_ID, recipeId)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        when  {
            // Reads the id from the restored state again, with -1 if the key is missing.
            null != savedInstanceState -> recipeId = savedInstanceState.getInt(ARG_RECIPE_ID, -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_kaltura_player, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        logMe("onViewCreated()")
        super.onViewCreated(layout, savedInstanceState)
        // Taps on the video area or on the curtain image both toggle between play and pause.
        mediaContainer?.setOnClickListener { onPlayPauseClicked() }
        curtain?.setOnClickListener { onPlayPauseClicked() }
    }

    override fun onStart() {
        logMe("onStart()")
        super.onStart()
        // The recipe must be loaded before loadPlaykitPlayer, which takes the media id from
        // currentRecipe. If the lookup fails, the media id passed on is null.
        currentRecipe = DatabaseHelper.getRecipe(recipeId)
        val playerRoot = this.view?.findViewById<View?>(R.id.player_root)
        // Stores the recipe object as the tag of the player root view.
        playerRoot?.tag = currentRecipe
        loadPlaykitPlayer()
        // This runs after loadPlaykitPlayer so the controls receive the player that was just
        // borrowed, and not null.
        playerControls?.player = player
        playerControls?.resume()
        updateUi()
    }

    override fun onStop() {
        logMe("onStop()")
        // The controls are released before the player is stashed and the field is set to null.
        playerControls?.release()
        clearPlaykitPlayer()
        super.onStop()
    }

    override fun onResume() {
        logMe("onResume()")
        super.onResume()
        when  {
            // Playback starts here only if the media entry has loaded and onTop has already set
            // startPlayingIfReady. Otherwise the READY listener or onTop starts it.
            null != player && null != player?.mediaEntry && startPlayingIfReady -> doPlayerPlay()
        }
        updateUi()
    }

    override fun onPause() {
        logMe("onPause()")
        // Pausing also mutes the player (see doPlayerPause).
        doPlayerPause()
        super.onPause()
    }

    override fun onDestroy() {
        logMe("onDestroy()")
        super.onDestroy()
    }

    private fun updateUi() {
        // With a found recipe, for example duration 25, calories 480 and difficulty null, the
        // views show "25 Min.", "480 kcal" and "unbekannt". The rating is shown as an image level,
        // not as text. If there is no recipe, nothing is changed.
        val recipe = DatabaseHelper.getRecipe(recipeId)
        when  {
            null != recipe -> {
                titleView?.text = recipe.name
                ratingView?.setImageLevel(recipe.rating)
                preparationView?.text = String.format(Locale.GERMAN, "%d Min.", recipe.duration)
                difficultyView?.text = recipe.difficulty ?: "unbekannt"
                caloriesView?.text = String.format(Locale.GERMAN, "%d kcal", recipe.calories)
            }
        }
    }

    private fun updatePlayPause() {
        // The play button is only shown for a ready, paused player that was playing before and should play.
        val hidePlayButton = when {
            // No player at all?
            null == player -> true
            // Player is already playing?
            player?.isPlaying == true -> true
            // Not ready yet?
            PlayerState.READY != playerState -> true
            // The player was at least playing once already, but now it's paused?
            else -> !(wasPlaying && startPlayingIfReady)
        }
        // Worked case: state READY, not playing, wasPlaying true and startPlayingIfReady true
        // leave hidePlayButton false, so the button is shown. A missing player, a playing one or
        // any other state hides it.
        logMe("updatePlayPause, vis = ${!hidePlayButton}")
        btnPlay?.visibility = if (hidePlayButton) GONE else VISIBLE
    }

    private fun loadPoster(url: String?) {
        logMe("loadPoster(), url = $url")
        curtain?.let { imageView ->
            // Cleanup whatever we did recently.
            imageView.setImageDrawable(null)
            // Check if there's work to do.
            Picasso.get()?.let { picasso ->
                // Cancel old request.
                picasso.cancelRequest(imageView)
                // Is there any url?
                when {
                    // A null or blank URL loads nothing, so the curtain stays empty.
                    url.isNullOrBlank() -> null
                    else -> {
                        // Get fragment context to get the current resources.
                        val context = context
                        // Add the screen resolution if the URL does not already contain
                        // height/width values.
                        picasso
                            .load(
                                when {
                                    // The screen size is appended unless the URL already contains
                                    // both "height" and "width" or there is no context. For
                                    // example, a base URL on a 1080x2340 screen becomes base +
                                    // "/height/2340/width/1080".
                                    null == context || (url.contains("height") && url.contains("width")) -> url
                                    else -> "$url/height/${context.resources.displayMetrics.heightPixels}/width/${context.resources.displayMetrics.widthPixels}"
                                }
                            )
                            .centerCrop()
                            .fit()
                            .into(imageView)
                    }
                }
            }
        }
    }

    override val transitionMainName: String get() {
        // tag is this fragment's manager tag, which newTransaction sets to TAG, giving
        // "KalturaPlayerFragment_player"; with no tag Kotlin's nullable plus gives "null_player".
        return tag + "_player"
    }

    private fun loadPlaykitPlayer() {
        logMe("loadPlaykitPlayer()")
        player = KalturaPlayerHelper.getPlayerInstance()
        // The borrowed player's view is placed into the media container; clearPlaykitPlayer
        // removes it again before handing the player back.
        mediaContainer?.addView(player?.playerView)
        logMe("loadMedia for mediaId = ${currentRecipe?.mediaId}")
        // The media id may be null if the recipe was not found; entryLoadListener only logs the
        // result.
        KalturaPlayerHelper.loadMedia(player, currentRecipe?.mediaId, entryLoadListener)
        // Listeners are registered after the load is started, with this fragment as owner, so
        // removePlayerStateListener can drop them all at once.
        addPlayerStateListener()
    }

    private fun clearPlaykitPlayer() {
        logMe("clearPlaykitPlayer()")
        doPlayerPause()
        // The view must leave this container before the player is stashed: Android refuses to add
        // a view that still has a parent, which would make the next addView of the same player
        // view fail.
        player?.let { mediaContainer?.removeView(it.playerView) }
        removePlayerStateListener()
        // Listeners are removed before the player is stashed, so a later user of the same player
        // does not trigger callbacks in this fragment.
        KalturaPlayerHelper.stashPlayer(player)
        player = null
    }

    private fun doPlayerPause() {
        logMe("doPlayerPause()")
        // The volume is set to zero even when nothing is playing, so a later start stays silent
        // until doPlayerPlay sets the volume again.
        player?.setVolume(0f)
        when  {
            player?.isPlaying ?: false -> player?.pause()
        }
    }

    private fun doPlayerPlay() {
        logMe("doPlayerPlay()")
        // A null player makes this a no-op.
        player?.let { player ->
            player.updateSurfaceAspectRatioResizeMode(PKAspectRatioResizeMode.zoom)
            // The volume follows the system ratio, or 0 when the system is muted, matching
            // onMuteChanged.
            player.setVolume(if (SystemVolumeHelper.isMuted) 0f else SystemVolumeHelper.ratioSystemVolume)
            player.play()
        }
    }

    private fun sharePlayerStateChanged(isPlaying: Boolean) {
        // Only a MediaPagerFragment parent is told about the change, with the recipe id or -1 if
        // no recipe was loaded.
        parentFragment?.let { parentFragment ->
            when (parentFragment) {
                is MediaPagerFragment -> parentFragment.informOnStateChanged(currentRecipe?.id ?: -1, isPlaying)
            }
        }
        // This runs before wasPlaying is updated, so the play button decision still sees the value
        // from before this event.
        updatePlayPause()
        // Keep one additional information for later use.
        wasPlaying = wasPlaying or isPlaying
    }
    
    private fun removePlayerStateListener() {
        // Removes every listener registered with this fragment as owner, covering both the
        // playback listeners and any ad listeners.
        player?.removeListeners(this)
    }

    private fun addPlayerStateListener() {
        player?.let { player ->
            player.addListener(this, PlayerEvent.stateChanged) { event ->
                logMe("State changed from ${event.oldState} to ${event.newState}")
                // The state is stored before sharePlayerStateChanged so updatePlayPause sees the
                // new state.
                playerState = event.newState
                sharePlayerStateChanged(player.isPlaying)
                when (event.newState) {
                    null -> {
                        progressBar?.visibility = GONE
                    }
                    PlayerState.LOADING, PlayerState.BUFFERING -> {
                        progressBar?.visibility = VISIBLE
                    }
                    PlayerState.IDLE -> {
                        progressBar?.visibility = GONE
                        // STATE becomes IDLE also when track ends
                        val currentPos: Long = this@KalturaPlayerFragment.player?.currentPosition ?: -1
                        // Without a player, both values fall back to -1, which fails the duration
                        // check below.
                        val duration = this@KalturaPlayerFragment.player?.duration ?: -1
                        // For example, a position of 120000 with a duration of 120000 counts as
                        // finished. A zero or negative duration never does, which excludes an
                        // unloaded entry.
                        when {
                            // Could be either finished, or the user paused us: check the played duration to be at least
                            // the complete video.
                            currentPos >= duration && 0 < duration -> triggerOnMediaPlayFinished()
                        }
                    }
                    PlayerState.READY -> {
                        progressBar?.visibility = GONE
                        when  {
                            // Start playback with a short delay once the player is ready.
                            !player.isPlaying -> {
                                // The play is posted after 1000 ms through the view and does not
                                // check startPlayingIfReady; if the page is no longer on top, the
                                // playing listener pauses again right away. Without a view,
                                // nothing is posted.
                                logMe("player should start playing")
                                view?.let {
                                    it.postDelayed({ doPlayerPlay() }, 1000)
                                }
                            }
                        }
                    }
                }
            }
            // Player errors are only logged, with "unknown" when there is no message.
            player?.addListener(this, PlayerEvent.error) { event ->
                val error = event.error.message ?: "unknown"
                logMe("PLAYER_ERROR, error = $error")
            }
            player?.addListener(this, PlayerEvent.loadedMetadata) {  event ->
                logMe("PLAYER loadedMetadata ")
            }
            player?.addListener(this, PlayerEvent.playing) { event ->
                when {
                    player.isPlaying -> {
                        logMe("PlayerEvent.playing")
                        // The curtain is hidden only once real playback has begun, so the poster
                        // covers the surface until then.
                        curtain?.visibility = GONE
                        when {
                            startPlayingIfReady -> {
                                context?.let { context ->
                                    currentRecipe?.let { recipe -> AnalyticsHelper.trackVideoStart(context, recipe.name ?: "unbekannt") }
                                }
                            }
                            // The user left the fragment while the player was starting. We can pause
                            // right now.
                            else -> doPlayerPause()
                        }
                    }
                }
            }
            player?.addListener(this, PlayerEvent.pause) { event ->
                logMe("PlayerEvent.pause")
                // Pause and play events drive the parent notification and the play button, and
                // play events also set wasPlaying.
                sharePlayerStateChanged(false)
            }
            player?.addListener(this, PlayerEvent.play) { event ->
                logMe("PlayerEvent.play")
                sharePlayerStateChanged(true)
            }
            player?.addListener(this, PlayerEvent.stopped) { event ->
                logMe("PlayerEvent.stopped")
            }
            player?.addListener(this, PlayerEvent.ended) { event ->
                logMe("PlayerEvent.ended")
            }
        }
    }

    // Ad listeners use the same owner, so removePlayerStateListener also clears them.
    // AdEvent.error is registered twice, so both handlers run for each ad error.
    private fun subscribeToAdEvents() {
        player?.let { player ->
            // add listeners for ads
            player.addListener(this, AdEvent.adWaterFalling) { event ->
                logMe("adInfo callback from IMAPlugin: AdEvent.adWaterFalling \n ${event.adBreakConfig}")
            }
            player.addListener(this, AdEvent.adWaterFallingFailed) { event ->
                logMe("adInfo callback from IMAPlugin: AdEvent.adWaterFallingFailed \n${event.adBreakConfig}")
            }
            player.addListener(this, AdEvent.error) { event ->
                logMe("adInfo callback from IMAPlugin: AdEvent.error \n${event.error}")
            }
            player.addListener(this, AdEvent.adBreakFetchError) { event ->
                logMe("adInfo callback from IMAPlugin: AdEvent.adBreakFetchError \n${event.eventType()}")
            }
            player.addListener(this, AdEvent.started) { event ->
                val adInfo: AdInfo = event.adInfo
                // The adInfo contains general information regarding the Ad.
                logMe("adInfo callback from IMAPlugin adInfo: $adInfo")
                val adContentType: String = adInfo.adContentType
                logMe("ad event received: ${event.eventType().name}. " +
                        "Additional info: ad content type is: $adContentType")
            }
            player.addListener(this, AdEvent.contentResumeRequested) { event ->
                logMe("ADS_PLAYBACK_ENDED")
                // When content resumes after an ad, the controls are shown again and told the
                // player is READY.
                playerControls?.visibility = View.VISIBLE
                playerControls?.setSeekBarStateForAd(false)
                playerControls?.setPlayerState(PlayerState.READY)
            }
            player.addListener(this, AdEvent.adBufferStart) {
                logMe("AdEvent.adBufferStart")
                // Ad buffering reuses the same progress bar as content buffering.
                progressBar?.visibility = VISIBLE
            }
            player.addListener(this, AdEvent.adBufferEnd) {
                logMe("AdEvent.adBreakEnded")
                progressBar?.visibility = GONE
            }
            player.addListener(this, AdEvent.contentPauseRequested) { event ->
                logMe("AD_CONTENT_PAUSE_REQUESTED")
                // INVISIBLE hides the controls during the ad but keeps their layout space.
                playerControls?.visibility = View.INVISIBLE
            }
            player.addListener(this, AdEvent.adPlaybackInfoUpdated) { event ->
                logMe("AD_PLAYBACK_INFO_UPDATED  = ${event.width}/${event.height}/${event.bitrate}")
            }
            player.addListener(this, AdEvent.skippableStateChanged) { event ->
                logMe("SKIPPABLE_STATE_CHANGED")
            }
            player.addListener(this, AdEvent.adRequested) { event ->
                logMe("AD_REQUESTED adtag = ${event.adTagUrl}")
            }
            player.addListener(this, AdEvent.playHeadChanged) { event ->
                Log.d(TAG, "received AD PLAY_HEAD_CHANGED ${event.adPlayHead}")
            }

            player.addListener(this, AdEvent.adBreakStarted) { event ->
                logMe("AD_BREAK_STARTED")
            }
            player.addListener(this, AdEvent.cuepointsChanged) { event ->
                logMe("AD_CUEPOINTS_UPDATED")
            }
            player.addListener(this, AdEvent.loaded) { event ->
                logMe("AD_LOADED ${event.adInfo.adIndexInPod}/${event.adInfo.totalAdsInPod}")
            }
            player.addListener(this, AdEvent.resumed) { event ->
                logMe("AD_RESUMED")
            }
            player.addListener(this, AdEvent.paused) { event ->
                logMe("AD_PAUSED")
            }
            player.addListener(this, AdEvent.skipped) { event ->
                logMe("AD_SKIPPED")
            }
            player.addListener(this, AdEvent.allAdsCompleted) { event ->
                logMe("AD_ALL_ADS_COMPLETED")
            }
            player.addListener(this, AdEvent.completed) { event ->
                logMe("AD_COMPLETED")
            }
    
            player.addListener(this, AdEvent.firstQuartile) { event ->
                logMe("FIRST_QUARTILE")
            }
            player.addListener(this, AdEvent.midpoint) { event ->
                logMe("MIDPOINT")
                // The ad position is logged only while the AdController reports an ad on screen.
                this@KalturaPlayerFragment.player?.getController(AdController::class.java)?.let { adController ->
                    if (adController.isAdDisplayed) {
                      logMe("AD CONTROLLER API: ${adController.adCurrentPosition}/${adController.adDuration}")
                    }
                }
            }
            player.addListener(this, AdEvent.thirdQuartile) { event ->
                logMe("THIRD_QUARTILE")
            }
    
            player.addListener(this, AdEvent.adBreakEnded) { event ->
                logMe("AD_BREAK_ENDED")
            }
    
            player.addListener(this, AdEvent.adClickedEvent) { event ->
                logMe("AD_CLICKED url = ${event.clickThruUrl}")
            }
            player.addListener(this, AdEvent.error) { adError: AdEvent.Error ->
                logMe("AD_ERROR : ${adError.error.errorType.name}")
                if (adError.error != null) {
                    // Shows the ad error on the controls by passing false to setSeekBarStateForAd,
                    // then logs the error type and message.
                    playerControls?.setSeekBarStateForAd(false)
                    val errorType = adError.error.errorType
                    val message = adError.error.message
                    logMe("ERROR: $errorType, $message")
                }
            }
        }
    }

    private fun triggerOnMediaPlayFinished() {
        // Listeners get recipeId, the id this fragment was created with, not currentRecipe's id.
        onMediaPageStateChangedCallbacks.forEach { it.onPlayMediaFinished(recipeId) }

        // Analytics is tracked only when a context and a loaded recipe both exist, with
        // "unbekannt" for a nameless recipe.
        context?.let { context ->
            currentRecipe?.let { recipe -> AnalyticsHelper.trackVideoCompleted(context, recipe.name ?: "unbekannt") }
        }
    }

    override fun onVolumeChanged(newVolumeRatio: Float) {
        // While muted, volume changes are ignored; onMuteChanged restores the level on unmute.
        when  {
            // The user muted us, just forget any volume change and be silent.
            SystemVolumeHelper.isMuted -> return
        }
        player?.setVolume(newVolumeRatio)
    }

    override fun onMuteChanged(isMuted: Boolean) {
        // Silence the player when muted, otherwise follow the system volume.
        player?.setVolume(if (isMuted) 0f else SystemVolumeHelper.ratioSystemVolume)
    }

    override fun onTop() {
        logMe("onTop()")
        // Volume callbacks are received only between onTop and onBackground.
        SystemVolumeHelper.registerListener(this)
        startPlayingIfReady = true
        // If the fragment is not resumed yet, only the flag is set and onResume starts playback
        // once the media entry is loaded.
        when {
            // Not resumed yet: onResume() starts the playback later.
            !isResumed -> return
        }
        player?.let { player ->
            // Wait until The player is ready, and then resume the video.
            if (PlayerState.READY == playerState && !player.isPlaying) {
                // Plays only if READY and not yet playing. In any other state the flag alone lets
                // the READY listener play later.
                logMe("onTop(), player ready, start playback", this)
                doPlayerPlay()
            } else if (!player.isPlaying) {
                logMe("onTop(), player not ready, set var", this)
            }
        }
    }

    override fun onBackground() {
        logMe("onBackground()")
        // Clearing the flag first makes a play that is still starting pause itself in the playing
        // listener.
        startPlayingIfReady = false
        SystemVolumeHelper.unregisterListener(this)
        player?.let { player ->
            // Pause the playback. It will also nullify the volume.
            if (player.isPlaying) doPlayerPause()
            // Move to the very beginning of the current playback.
            player.seekTo(0)
        }
    }

    override fun onPlayPauseClicked() {
        logMe("onPauseClicked()")
        when {
            null != player -> {
                when {
                    // The same toggle serves taps on the container and the curtain; without a
                    // player it does nothing.
                    player!!.isPlaying -> doPlayerPause()
                    else -> doPlayerPlay()
                }
            }
        }
    }

    override fun onSkipContentRequested() {
        // Skipping a recipe video moves on as if it had finished.
        doPlayerPause()
        triggerOnMediaPlayFinished()
    }

    private fun logMe(msg: String, obj: Any? = null) {
        when {
            // SHOW_LOG is a false constant, so nothing is logged. Otherwise the log tag is the
            // fragment tag plus the recipe id, followed by obj when one is given.
            SHOW_LOG -> {
                val clazz = "${tag}_${recipeId}"
                val tag = obj?.let { "$clazz $obj" } ?: clazz
                Log.d(tag, msg)
            }
        }
    }

    companion object {
        /**
         * Used as the fragment manager tag for every transaction, as the log tag, and as the
         * prefix of getUNIQUE_TAG.
         */
        const val TAG = "KalturaPlayerFragment"

        // ARG_... are used for the Bundle arguments.
        private const val ARG_RECIPE_ID = "a"

        private const val SHOW_LOG = false

        /**
         * Create a new instance with a new recipe.
         */
        @JvmStatic
        fun newInstance(recipeId: Int) = KalturaPlayerFragment().apply {
            // The id goes into the arguments, which onCreate reads whenever there is no saved
            // state.
            arguments = Bundle().apply {
                putInt(ARG_RECIPE_ID, recipeId)
            }
            logMe("newInstance() for recipeId = ${recipeId}")
        }

        @JvmStatic
        fun hasInstance(manager: FragmentManager?) = null != manager?.findFragmentByTag(TAG)

        @JvmStatic
        fun newTransaction(manager: FragmentManager, recipeId: Int): FragmentTransaction
            = newTransaction(manager, newInstance(recipeId))

        @JvmStatic
        private fun newTransaction(manager: FragmentManager, fragment: Fragment): FragmentTransaction
            = manager.beginTransaction()
                .replace(R.id.fragment_container_main, fragment, TAG)
                .addToBackStack(null)
    }
}
