/*
 * Plays a video ad through ExoPlayer with the IMA ads loader inside a pager page, and shows a
 * banner ad instead when no ad tag is configured or media loading fails. Lifecycle callbacks build
 * and tear down the player, while the IMA event listener and a Player.Listener drive play, pause,
 * finish and fallback. Playback needs three things: the page is on top (startPlayingIfReady, set
 * by onTop and cleared by onBackground), the ad has loaded (isAdLoaded), and the player is READY.
 * Whichever of these comes last calls doPlayerPlay. On completion, skip or certain errors,
 * doFinish releases the player and notifies registered listeners with fakeRecipeId.
 */
package de.evlator.rezepte

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent
import de.lorvanix.eatclub.R
import de.evlator.ads.AbstractBannerContainer
import de.evlator.ads.AdsFactory
import de.evlator.data.Recipe
import de.evlator.model.IOnMediaPageStateChangedListener
import de.evlator.model.ISomeSortOfMediaPlayer
import de.evlator.model.ISystemVolumeChangedListener
import de.evlator.util.SystemVolumeHelper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic

/**
 * A fragment representing video advertisement of a recipe.
 *
 */
class ImaExoFragment : AbstractBaseFragment(), ISomeSortOfMediaPlayer, ISystemVolumeChangedListener {
    /**
     * Sets TAG_TRACKING once per instance, before any lifecycle callback runs.
     */
    init {
        TAG_TRACKING = "/IMA_AdView"
    }

    /**
     * Created in doInitializePlayer and added to player_root; releasePlayer detaches and removes
     * it, so it is set only while a player exists.
     */
    private var playerView: PlayerView? = null
    /**
     * Banner fallback, created by doBannerAd and torn down by destroyAd.
     */
    private var adView: AbstractBannerContainer? = null

    /**
     * Looked up on each access, so it is null before the view exists and after it is destroyed.
     */
    private val adContainer: ViewGroup?
        get() = this@ImaExoFragment.view?.findViewById(R.id.ad_container)

    private var adsLoader: ImaAdsLoader? = null
    private var player: ExoPlayer? = null
    private var isAdLoaded = false
    /**
     * Set by a file-not-found error after the ad loaded; a later IMA PAUSED event then finishes
     * the page instead of pausing.
     */
    private var missingMediaUriErrorThrown = false
    /**
     * releasePlayer does not clear this, so once set, initializePlayer goes straight to the banner
     * on every later resume.
     */
    private var mediaErrorThrown = false
    /**
     * The player is prepared with playWhenReady false, and doPlayerPlay is only reached
     * automatically while this is true.
     */
    private var startPlayingIfReady = false
    /**
     * Stays -1 when neither the arguments nor the saved state carry an id.
     */
    private var fakeRecipeId = -1
    /**
     * Last state reported by onPlaybackStateChanged; -1 after release.
     */
    private var playerState = -1
    /**
     * Together with lastPlayEvent, this is an elapsedRealtime stamp of the fragment's own last
     * pause or play, compared against CLICK_DELAY_MILLIS to ignore IMA PAUSED/RESUMED echoes.
     */
    private var lastPauseEvent: Long = -1
    private var lastPlayEvent: Long = -1
    /**
     * Copy-on-write, so triggerOnMediaPlayFinished iterates a snapshot even if a listener
     * unregisters itself during the callback.
     */
    private val onMediaPageStateChangedCallbacks =
        CopyOnWriteArrayList<IOnMediaPageStateChangedListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes precedence over arguments, so a recreated fragment keeps its id.
        if (null != savedInstanceState) {
            fakeRecipeId = savedInstanceState.getInt(ARG_FAKE_RECIPE_ID, -1)
        } else {
            val `args` = arguments
            if (null != `args`) {
                fakeRecipeId = `args`.getInt(ARG_FAKE_RECIPE_ID, -1)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_FAKE_RECIPE_ID, fakeRecipeId)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (null != savedInstanceState) {
            fakeRecipeId = savedInstanceState.getInt(ARG_FAKE_RECIPE_ID, -1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only the static layout is inflated; the PlayerView is added in code later.
        return inflater.inflate(R.layout.fragment_ima_exo, container, false)
    }

    /**
     * For example, id 7 gives "IMA_EXO_Fragment_7".
     */
    fun getUNIQUE_TAG() = "${TAG}_$fakeRecipeId"

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        logMe("onViewCreated")
        super.onViewCreated(layout, savedInstanceState)
    }

    override fun onStart() {
        logMe("onStart")
        super.onStart()

        // Tags the player root with a Recipe built from fakeRecipeId alone.
        view?.findViewById<View>(R.id.player_root)?.tag = Recipe.Builder().id(fakeRecipeId).build()
    }

    override fun onResume() {
        logMe("onResume")
        super.onResume()

        // On API 23 and below the player lives from onResume to onPause. Above 23 it is built here
        // only when absent, on first start or after onStop, doFinish or doBannerAd released it,
        // and it lives until onStop.
        if (Build.VERSION.SDK_INT <= 23 || null == player) {
            initializePlayer()
            playerView?.onResume()
        }

        // Covers a page that is already on top when it resumes; if the ad is not loaded yet, the
        // LOADED event or the READY state starts it instead.
        if (startPlayingIfReady && isAdLoaded) {
            doPlayerPlay()
        }
    }

    override fun onPause() {
        logMe("onPause")

        if (Build.VERSION.SDK_INT <= 23) {
            playerView?.onPause()
            releasePlayer()
        }

        // The banner is removed on every pause; a later initializePlayer may recreate it through
        // doBannerAd.
        destroyAd()

        super.onPause()
    }

    override fun onStop() {
        logMe("onStop")

        if (Build.VERSION.SDK_INT > 23) {
            playerView?.onPause()
            releasePlayer()
        }

        super.onStop()
    }

    override fun onDestroy() {
        logMe("onDestroy")

        // Usually already null after releasePlayer; releases any loader still held.
        adsLoader?.release()
        adsLoader = null

        super.onDestroy()
    }

    /**
     * For example, tag "p1" gives "p1_ima_exo".
     */
    override val transitionMainName: String get() {
        return tag + "_ima_exo"
    }

    fun registerOnMediaPageStateChangedListener(listener: IOnMediaPageStateChangedListener?) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // finish.
        if ((null != listener) && !onMediaPageStateChangedCallbacks.contains(listener)) {
            onMediaPageStateChangedCallbacks.add(listener)
        }
    }

    fun unregisterOnMediaPageStateChangedListener(listener: IOnMediaPageStateChangedListener?) {
        if (null != listener) {
            onMediaPageStateChangedCallbacks.remove(listener)
        }
    }

    private fun doPlayerPause() {
        logMe("doPlayerPause")

        val p = player
        // lastPauseEvent is stamped only when a pause was actually issued.
        if ((null != p) && p.isPlaying) {
            p.pause()
            lastPauseEvent = SystemClock.elapsedRealtime()
        }
    }

    private fun doPlayerPlay() {
        logMe("doPlayerPlay")

        val p = player
        // Requires READY, so nothing happens while idle or buffering; the READY callback calls
        // this again. Volume is applied just before playing: 0 when muted, otherwise the system
        // volume ratio.
        if ((null != p) && !p.isPlaying && Player.STATE_READY == p.playbackState) {
            p.volume = if (SystemVolumeHelper.isMuted)
                0f
            else
                SystemVolumeHelper.ratioSystemVolume
            p.play()
            lastPlayEvent = SystemClock.elapsedRealtime()
        }
    }

    private fun sharePlayerStateChanged(isPlaying: Boolean) {
        logMe("sharePlayerStateChanged for fakeRecipeId = $fakeRecipeId, isPlaying = $isPlaying")

        val p = parentFragment
        // Only a MediaPagerFragment parent is informed; any other parent, or none, is ignored.
        if ((null != p) && p is MediaPagerFragment) {
            p.informOnStateChanged(fakeRecipeId, isPlaying)
        }
    }

    private fun triggerOnMediaPlayFinished() {
        logMe("triggerOnMediaPlayFinished")

        for (l in onMediaPageStateChangedCallbacks) {
            l.onPlayMediaFinished(fakeRecipeId)
        }
    }

    // ExoPlayer

    private fun releasePlayer() {
        logMe("releasePlayer")

        // The loader is detached and released, the view removed, and only then the player
        // released.
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null

        playerView?.setPlayer(null)
        playerView = null
        // Removing the PlayerView lets the next doInitializePlayer add a fresh one without a
        // duplicate.
        view?.findViewById<ViewGroup>(R.id.player_root)?.let { group ->
            group.findViewById<View>(R.id.player_view)?.let {
                group.removeView(it)
            }
        }

        player?.release()
        player = null

        // Resets per-player state only; mediaErrorThrown and startPlayingIfReady carry over.
        isAdLoaded = false
        missingMediaUriErrorThrown = false
        playerState = -1
        lastPauseEvent = -1
        lastPlayEvent = -1
    }

    private fun buildAdEventListener(): AdEvent.AdEventListener {
        logMe("buildAdEventListener")
        return AdEvent.AdEventListener {
            val eventType = it.type

            // AD_PROGRESS fires repeatedly, so it only logs position and duration and returns
            // early.
            if (eventType == AdEvent.AdEventType.AD_PROGRESS) {
                val progress = player?.currentPosition
                val duration = player?.duration
                logMe("progress = $progress / $duration")
                return@AdEventListener
            }

            logMe("IMA event: $eventType")
            when (eventType) {
                AdEvent.AdEventType.LOADED -> {
                    // doPlayerPlay still requires a READY player, so LOADED alone may not start
                    // playback.
                    isAdLoaded = true
                    if (startPlayingIfReady) {
                        doPlayerPlay()
                    }
                }

                AdEvent.AdEventType.COMPLETED,
                AdEvent.AdEventType.SKIPPED -> {
                    doFinish()
                }

                AdEvent.AdEventType.PAUSED -> {
                    // Otherwise the pause is mirrored only if more than CLICK_DELAY_MILLIS passed
                    // since the fragment's own play. For example, with a play at 10000 ms, PAUSED
                    // at 10500 is ignored and PAUSED at 11200 pauses.
                    if (missingMediaUriErrorThrown) {
                        doFinish()
                    } else if ((lastPlayEvent + CLICK_DELAY_MILLIS) < SystemClock.elapsedRealtime()) {
                        doPlayerPause()
                    }
                }

                AdEvent.AdEventType.RESUMED -> {
                    // The same one-second window applies to the last pause, so a RESUMED that
                    // echoes doPlayerPause is ignored.
                    if ((lastPauseEvent + CLICK_DELAY_MILLIS) < SystemClock.elapsedRealtime()) {
                        doPlayerPlay()
                    }
                }

                else -> {}
            }
        }
    }

    private fun initializePlayer() {
        logMe("initializePlayer")

        // Without a context nothing is set up.
        val context = this.context ?: return

        if (mediaErrorThrown) {
            logMe("initializePlayer, media loading already failed, trigger fallback")
            doBannerAd()
            return
        }

        // Missing settings or a blank ad tag URL also fall back to the banner.
        val imaAdSettings =
            AdsFactory.getImaAdSettings(context, AdsFactory.VIEW_TYPE_MEDIA_PAGER, 0, 0)
        if ((null == imaAdSettings) || imaAdSettings.adTagUrl.isNullOrBlank()) {
            logMe("initializePlayer, no imaAdSettings found, trigger fallback")
            doBannerAd()
            return
        }

        doInitializePlayer(imaAdSettings.adTagUrl)
    }

    private fun doInitializePlayer(adTagUrl: String) {
        val context = this.context ?: return

        // Clears any banner before the player takes over.
        destroyAd() // to be sure
        // If the view or player_root is absent, playerView stays null and the player runs without
        // a view.
        view?.findViewById<ViewGroup?>(R.id.player_root)?.let { playerRoot ->
            playerView = PlayerView(context).apply {
                id = R.id.player_view
                playerRoot.addView(this, 0, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            }
        }
        // The provider lambdas below read adsLoader and playerView when invoked, so they return
        // whatever the fields hold at that time.
        adsLoader =
            ImaAdsLoader.Builder(context).setAdEventListener(buildAdEventListener()).build()
        val mediaSourceFactory =
            DefaultMediaSourceFactory(DefaultDataSource.Factory(context)).setLocalAdInsertionComponents(
                { _ -> adsLoader },
                { playerView }
            )
        player = ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build()
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                playerState = playbackState
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        logMe("onPlaybackStateChanged, playerState IDLE")
                    }

                    Player.STATE_BUFFERING -> {
                        logMe("onPlaybackStateChanged, playerState BUFFERING")
                    }

                    Player.STATE_READY -> {
                        logMe("onPlaybackStateChanged, playerState READY")
                        // This READY trigger pairs with onTop and LOADED, so playback starts
                        // whichever condition is met last.
                        if (isAdLoaded && startPlayingIfReady) {
                            doPlayerPlay()
                        }
                    }

                    Player.STATE_ENDED -> {
                        logMe("onPlaybackStateChanged, playerState ENDED")
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                logMe("onIsPlayingChanged = $isPlaying")

                sharePlayerStateChanged((isPlaying))

                // Playback that starts while the page is not on top is paused at once.
                if (isPlaying && !startPlayingIfReady) {
                    doPlayerPause()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                logMe("onPlayerError = ${error.errorCodeName}")
                val currentPosition = player?.currentPosition ?: -1
                val totalDuration = player?.duration ?: -1
                logMe("onPlayerError @ $currentPosition / $totalDuration")

                // With a loaded ad and a file-not-found error, the page finishes now if the
                // duration is unknown (negative) or already reached. Otherwise the flag defers
                // finishing to the next PAUSED event. For example, duration -1 finishes now, while
                // position 5000 of 15000 waits.
                if (isAdLoaded && (PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND == error.errorCode)) {
                    if ((0 > totalDuration) || (currentPosition >= totalDuration)) {
                        doFinish()
                    }

                    missingMediaUriErrorThrown = true
                } else {
                    // Any other error, or any error before the ad loaded, marks media as failed
                    // and switches to the banner, which also releases the player.
                    mediaErrorThrown = true
                    doBannerAd()
                }
            }
        })

        player?.also { player ->
            playerView?.also { playerView ->
                playerView.player = player
                // All controls are turned off; play and pause come from onPlayPauseClicked and IMA
                // events.
                playerView.setControllerHideDuringAds(true)
                playerView.controllerAutoShow = false
                playerView.useController = false
            }

            // The ads loader is bound to this player before the media item is set and prepared.
            adsLoader?.setPlayer(player)

            // Finally, initialize the player.
            val playerMediaItem = MediaItem.Builder()
                .setUri("")
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUrl)).build()
                ).build()
            // Flags are reset before prepare, so events from the new player start from a clean
            // state.
            isAdLoaded = false
            missingMediaUriErrorThrown = false
            mediaErrorThrown = false

            player.setMediaItem(playerMediaItem)
            player.prepare()
            // Prepared without auto-play; doPlayerPlay decides when to start.
            player.playWhenReady = false
        }
    }

    private fun doFinish() {
        logMe("doFinish")

        // Pause, release, then notify listeners; afterwards player is null until initializePlayer
        // runs again.
        doPlayerPause()
        releasePlayer()
        triggerOnMediaPlayFinished()
    }

    private fun doBannerAd(): Boolean {
        logMe("doBannerAd")

        // The player is released first, so only the banner occupies the page.
        releasePlayer()
        adContainer?.also { adContainer ->
            if (null == adView) {
                adView =
                    (AdsFactory.createView(
                        AdsFactory.VIEW_TYPE_MEDIA_PAGER,
                        0,
                        0,
                        adContainer,
                        null
                    ) as? AbstractBannerContainer)?.also {
                        adContainer.visibility = View.VISIBLE
                        adContainer.addView(it)
                    }

                return true
            }
        }

        return false
    }

    private fun destroyAd() {
        adView?.also {
            AdsFactory.destroyAd(it)
        }
        adView = null

        // The container is emptied and hidden, so it takes no layout space.
        adContainer?.also {
            it.removeAllViews()
            it.visibility = View.GONE
        }
    }

    override fun onVolumeChanged(newVolumeRatio: Float) {
        // Changes are ignored while muted; onMuteChanged restores the ratio on unmute.
        if (SystemVolumeHelper.isMuted) return

        // If the player lacks COMMAND_SET_VOLUME, or there is no player, the volume is left
        // unchanged.
        if (player?.isCommandAvailable(Player.COMMAND_SET_VOLUME) == true) {
            player?.volume = newVolumeRatio
        } else {
            logMe("command set volume not available")
        }
    }

    override fun onMuteChanged(isMuted: Boolean) {
        if (player?.isCommandAvailable(Player.COMMAND_SET_VOLUME) == true) {
            player?.volume = if (isMuted)
                    0f
                else
                    SystemVolumeHelper.ratioSystemVolume
        } else {
            logMe("command set volume not available")
        }
    }
    override fun onTop() {
        logMe("onTop() for fakeRecipeId = $fakeRecipeId")
        // The volume listener is registered only while on top and removed in onBackground.
        SystemVolumeHelper.registerListener(this)

        startPlayingIfReady = true

        // Before resume only the flag is set; onResume then starts playback.
        if (!isResumed) return

        doPlayerPlay()
    }

    override fun onBackground() {
        logMe("onBackground()")

        startPlayingIfReady = false

        SystemVolumeHelper.unregisterListener(this)
        doPlayerPause()
    }

    override fun onPlayPauseClicked() {
        logMe("onPlayerPauseClicked")

        val p = player
        // Does nothing when there is no player.
        if (null != p) {
            if (p.isPlaying) {
                doPlayerPause()
            } else {
                doPlayerPlay()
            }
        }
    }

    /**
     * A skip request ends the page like a completed ad.
     */
    override fun onSkipContentRequested() {
        doFinish()
    }

    private fun logMe(message: String) {
        // SHOW_LOG is false, so logMe returns without logging.
        if (!SHOW_LOG) return

        Log.d(TAG, "[${fakeRecipeId}] $message")
    }

    companion object {
        private const val SHOW_LOG = false
        const val TAG = "IMA_EXO_Fragment"
        private const val ARG_FAKE_RECIPE_ID = "a"  // arbitrary recipe id

        /**
         * Use this factory method to create a new instance of this fragment using the provided
         * parameters
         *
         * @return A new instance of fragment ImaExoFragment.
         */
        @JvmStatic
        fun newInstance(fakeRecipeId: Int): ImaExoFragment {
            val fragment = ImaExoFragment()

            val args = Bundle()
            args.putInt(ARG_FAKE_RECIPE_ID, fakeRecipeId)
            fragment.arguments = args

            // fakeRecipeId is still -1 here, because onCreate has not read the arguments yet.
            fragment.logMe("newInstance() for fakeRecipeId = $fakeRecipeId")

            return fragment
        }

        @JvmStatic
        fun hasInstance(manager: FragmentManager?): Boolean {
            // Checks the plain TAG that newTransaction uses, not getUNIQUE_TAG.
            return null != (manager?.findFragmentByTag(TAG))
        }

        @JvmStatic
        fun newTransaction(manager: FragmentManager, recipeId: Int): FragmentTransaction {
            val fragment = newInstance(recipeId)
            return newTransaction(manager, fragment)
        }

        @JvmStatic
        private fun newTransaction(
            manager: FragmentManager,
            fragment: Fragment
        ): FragmentTransaction {
            return manager.beginTransaction().let {
                // Replaces whatever is in fragment_container_main and adds the change to the back
                // stack; the caller must commit.
                it.replace(R.id.fragment_container_main, fragment, TAG)
                    .addToBackStack(null)
            }
        }

        /**
         * Window after the fragment's own play or pause within which IMA PAUSED/RESUMED events are
         * ignored.
         */
        const val CLICK_DELAY_MILLIS = 1000L
    }
}
