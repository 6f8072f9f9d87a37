/*
 * Shows recipe cards, each of which can play a muted Kaltura video over a Picasso poster image,
 * plus ad cards in the same list. Each recipe ViewHolder borrows a KalturaPlayer from
 * KalturaPlayerHelper when its view is attached and loads the recipe's mediaId into it. It hands
 * the player back through stashPlayer when the view is detached. update stores the bound recipe
 * that setupPlayer later reads, and onTop/onBackground flip currentPlaying, which starts or pauses
 * playback. Player events then switch the play button and poster on or off.
 */
package de.evlator.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.isVisible

import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.tvplayer.KalturaPlayer
import com.squareup.picasso.Picasso

import de.lorvanix.eatclub.R
import de.evlator.data.Recipe
import de.evlator.util.KalturaPlayerHelper
import de.evlator.util.Log

class MediaCardRecyclerAdapter(
    recipeIds: IntArray,
    sliderPosition: Int,
    pageType: Int,
    private val aViewHolderLayoutRes: Int,
    unique: Int,
) : BaseRecipeCardRecyclerAdapter(pageType, sliderPosition, BaseRecipeProvider.SimpleRecipeProvider(recipeIds), unique, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // A viewType of Int.MAX_VALUE marks a recipe card; any other value gets an ad holder
        // inflated from ad_cardview_container.
        return if (Int.MAX_VALUE == viewType) {
            ViewHolder(
                this,
                LayoutInflater.from(parent.context).inflate(aViewHolderLayoutRes, parent, false)
            )
        } else {
            BaseAdViewHolder(
                this,
                LayoutInflater.from(parent.context).inflate(R.layout.ad_cardview_container, parent, false)
            )
        }
    }

    /**
     * Only recipe holders receive the attach and detach hooks; ad holders get just the base
     * handling.
     */
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)

        (holder as? ViewHolder)?.onAttached()
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)

        (holder as? ViewHolder)?.onDetached()
    }

    class ViewHolder(adapter: BaseRecipeCardRecyclerAdapter, itemView: View) : BaseRecipeViewHolder(adapter, itemView) {

        companion object {
            private const val DEBUG_LOG = false
            private const val TAG = "MediaViewHolder"

            fun logMe(msg: String) {
                if (DEBUG_LOG) {
                    Log.d(TAG, msg)
                }
            }
        }

        /**
         * Only load failures are logged; a successful load needs no action here, because playback
         * is started from the READY state listener.
         */
        private val entryLoadListener = KalturaPlayer.OnEntryLoadListener { options, entry, error ->
            if (error != null) {
                Log.e(TAG, "onEntryLoadError = ${error.message}")
            }
        }
        private val playView: View?
        private val playerContainer: ViewGroup?
        private var player: KalturaPlayer? = null
        /**
         * The setter calls updatePlayState only on a real change, so repeated onTop or
         * onBackground calls do not re-issue play or pause.
         */
        private var currentPlaying: Boolean = false
            set(value) {
                if (value != field) {
                    field = value
                    updatePlayState(value)
                }
            }
        private var recipe: Recipe? = null

        init {
            playView = itemView.findViewById(R.id.btn_play)
            playerContainer = itemView.findViewById<View>(R.id.media_container) as? ViewGroup
        }

        /**
         * The poster and play button are shown before a player is set up, so the card shows its
         * image until a play event hides it.
         */
        fun onAttached() {
            logMe("onAttached, recipe = ${recipe?.id}|${recipe?.name}")
            playView?.isVisible = true
            imageView?.isVisible = true

            setupPlayer()
        }

        /**
         * currentPlaying is set first so that updatePlayState pauses the player while this holder
         * still holds it; clearPlayer then returns it, and the poster request is cancelled so a
         * recycled view does not show the old image.
         */
        fun onDetached() {
            logMe("oDetached, recipe = ${recipe?.id}|${recipe?.name}")
            currentPlaying = false
            clearPlayer()
            playerContainer?.removeAllViews()
            clearPoster()
        }

        /**
         * If media is already playable, the setter starts it now; otherwise the READY listener
         * starts it later because currentPlaying stays true.
         */
        fun onTop() {
            logMe("onTop, recipe = ${recipe?.id}|${recipe?.name}")
            currentPlaying = true
        }

        /**
         * Unlike onDetached, this keeps the player and its listeners and only pauses it and
         * reveals the poster.
         */
        fun onBackground() {
            logMe("onBackground, recipe = ${recipe?.id}|${recipe?.name}")
            currentPlaying = false
            playView?.isVisible = true
            imageView?.isVisible = true
        }

        /**
         * The player is paused before being stashed so a reused instance does not keep playing.
         * Listeners keyed on this holder are removed so they stop touching this card, and the
         * field is nulled so later calls leave the stashed instance alone.
         */
        private fun clearPlayer() {
            logMe("clearPlayer, recipe = ${recipe?.id}|${recipe?.name}")
            player?.pause()
            playerContainer?.removeAllViews()
            removePlayerStateListener()
            KalturaPlayerHelper.stashPlayer(player)
            player = null
        }

        /**
         * An already held player is reused; otherwise one is taken from the helper. Its view is
         * moved into this container, and media is loaded only when the recipe's mediaId differs
         * from the loaded entry, so an instance already holding that id skips the reload. With no
         * container, the whole block is skipped.
         */
        private fun setupPlayer() {
            logMe("setupPlayer, recipe = ${recipe?.id}|${recipe?.name}")
            playerContainer?.apply {
                if (player == null) {
                    logMe("setupPlayer, recipe = ${recipe?.id}|${recipe?.name}, getPlayerInstance")

                    player = KalturaPlayerHelper.getPlayerInstance()
                }
                removeAllViews()
                addView(player?.playerView)

                recipe?.run {
                    mediaId?.takeIf { it.isNotBlank() && player?.mediaEntry?.id != it }?.apply {
                        logMe("setupPlayer, recipe = ${recipe?.id}|${recipe?.name}, loadMedia")

                        KalturaPlayerHelper.loadMedia(
                            player,
                            this,
                            entryLoadListener
                        )
                    }
                }

                // Removing before adding keeps repeated setupPlayer calls from registering
                // duplicate listeners.
                removePlayerStateListener()
                addPlayerStateListener()
            }

            // The poster is requested even without a player container; loadPoster itself skips a
            // URL it already shows.
            recipe?.mediaId?.takeIf { it.isNotBlank() }
                ?.run { loadPoster(KalturaPlayerHelper.buildThumbnailUrl(itemView.context, mediaId = this)) }
        }

        private fun removePlayerStateListener() {
            logMe("removePlayerStateListener, recipe = ${recipe?.id}|${recipe?.name}")

            player?.removeListeners(this)
        }

        private fun addPlayerStateListener() {
            logMe("addPlayerStateListener, recipe = ${recipe?.id}|${recipe?.name}")

            player?.also { player ->

                player.addListener(this, PlayerEvent.stateChanged) { event ->
                    logMe(
                        "recipe = ${recipe?.id}|${recipe?.name}, State changed from ${event.oldState} to ${event.newState}"
                    )
                    when (event.newState) {
                        PlayerState.IDLE -> {

                            // force showing cover image if player ended
                            if ((this@ViewHolder.player?.currentPosition ?: -1) >= (this@ViewHolder.player?.duration ?: -1)) {
                                playView?.isVisible = true
                                imageView?.isVisible = true
                            }
                        }
                        PlayerState.READY -> {
                            // Volume is forced to zero each time the player becomes ready.
                            player.setVolume(0.0f)

                            if (currentPlaying && !player.isPlaying) {
                                logMe("recipe = ${recipe?.id}|${recipe?.name}, player should start playing")

                                // After the 500 ms delay, currentPlaying and ownership of this
                                // exact player instance are checked again, since the holder may
                                // have been detached and the player stashed in the meantime.
                                itemView.postDelayed({
                                    if (currentPlaying && this@ViewHolder.player === player) player.play()
                                }, 500)
                            }
                        }
                        // null is listed so that the when covers every value of the nullable
                        // newState.
                        PlayerState.LOADING, PlayerState.BUFFERING, null -> {
                            // ignore for now
                        }
                    }
                }

                player.addListener(this, PlayerEvent.error) { event ->
                    Log.e(TAG, "PLAYER_ERROR, error = ${event.error.message ?: "unknown"}")
                }

                player.addListener(this, PlayerEvent.loadedMetadata) { event ->
                }

                player.addListener(this, PlayerEvent.stopped) { event ->
                    logMe("PlayerEvent.stopped, recipe = ${recipe?.id}|${recipe?.name}")
                }

                player.addListener(this, PlayerEvent.playing) { event ->
                    logMe("PlayerEvent.playing and playing, recipe = ${recipe?.id}|${recipe?.name}")
                }

                // play hides the poster and play button, and pause shows them again.
                player.addListener(this, PlayerEvent.play) { event ->
                    logMe("PlayerEvent.play, recipe = ${recipe?.id}|${recipe?.name}")

                    playView?.isVisible = false
                    imageView?.isVisible = false
                }

                player.addListener(this, PlayerEvent.pause) { event ->
                    logMe("PlayerEvent.pause, recipe = ${recipe?.id}|${recipe?.name}")

                    playView?.isVisible = true
                    imageView?.isVisible = true
                }
            }
        }

        /**
         * Acts only when the player's state differs from the requested one, and does nothing while
         * no player is held.
         */
        private fun updatePlayState(play: Boolean) {
            logMe("updatePlayState, recipe = ${recipe?.id}|${recipe?.name}, play = $play")

            player?.also {
                if (it.isPlaying != play) {
                    if (play) {
                        it.play()
                    } else {
                        it.pause()
                    }
                }
            }
        }

        /**
         * Runs on bind and stores the recipe for a later setupPlayer. A non-blank mediaId loads
         * the poster and, if a player is held, swaps its media when the loaded entry differs. A
         * null or blank mediaId clears the poster instead.
         */
        override fun update(recipe: Recipe?) {
            logMe("update, recipe = ${recipe?.id}|${recipe?.name}")

            this.recipe = recipe

            recipe?.mediaId?.takeIf { it.isNotBlank() }?.apply {
                logMe("update, recipe = ${recipe?.id}|${recipe?.name}, loadPoster")

                loadPoster(KalturaPlayerHelper.buildThumbnailUrl(itemView.context, mediaId = this))

                player?.let {
                    if (it.mediaEntry?.id != this) {

                        logMe("update, recipe = ${recipe?.id}|${recipe?.name}, loadMedia")

                        KalturaPlayerHelper.loadMedia(player, this, entryLoadListener)
                    }
                }
            } ?: run {
                clearPoster()
            }
        }

        private fun clearPoster() {
            logMe("clearPoster, recipe = ${recipe?.id}|${recipe?.name}")

            // The tag is cleared along with the image so loadPoster's same-URL check does not skip
            // a later load of the same URL.
            imageView?.run {
                Picasso.get()?.cancelRequest(this)
                setTag(null)
                setImageDrawable(null)
            }
        }

        /**
         * The view's tag holds the last requested URL, and asking again for that URL returns early
         * without reloading. A different URL, even a null or blank one, cancels the pending
         * request, stores the new tag and clears the image. Only a non-blank URL then starts a
         * centre-cropped load, and the method returns early when Picasso.get() yields null.
         */
        private fun loadPoster(url: String?) {
            logMe("loadPoster, recipe = ${recipe?.id}|${recipe?.name}")

            imageView?.let { view: ImageView ->
                with(Picasso.get() ?: return) {
                    if (view.tag as? String == url) return
                    cancelRequest(view)
                    view.setTag(url)
                    view.setImageDrawable(null)
                    url?.takeIf { it.isNotBlank() }?.run { load(this).centerCrop().fit().into(view) }
                }
            }
        }
    }
}
