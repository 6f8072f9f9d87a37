package de.evlator.util

import android.content.Context
import android.view.ViewGroup
import com.kaltura.tvplayer.KalturaOvpPlayer
import com.kaltura.tvplayer.KalturaPlayer
import com.kaltura.tvplayer.OVPMediaOptions
import com.kaltura.tvplayer.PlayerInitOptions
import de.evlator.rezepte.ContextProvider
import de.lorvanix.eatclub.R

/**
 * Sets up the video platform once and lends out players. A player handed back with stashPlayer is
 * kept (up to MAX_STASHED) and lent out again, so scrolling through media cards does not build a
 * new player each time.
 */
object KalturaPlayerHelper {
    private const val MAX_STASHED = 2

    private val stash = ArrayDeque<KalturaPlayer>()

    @JvmStatic
    fun initPlayer() {
        val context = ContextProvider.getAnyContext().applicationContext
        KalturaPlayer.initializeOVP(context, partnerId(context), context.getString(R.string.kaltura_service_url))
    }

    /**
     * A stashed player if there is one, else a new one. Its view belongs to the application context,
     * so a kept player never holds on to an activity.
     */
    @JvmStatic
    fun getPlayerInstance(): KalturaPlayer {
        stash.removeFirstOrNull()?.let { return it }
        val context = ContextProvider.getAnyContext().applicationContext
        return KalturaOvpPlayer.create(context, PlayerInitOptions(partnerId(context)))
    }

    /**
     * Loads the entry into the player; the listener hears when it is loaded or why not. Without a
     * player or an id there is nothing to load.
     */
    @JvmStatic
    fun loadMedia(player: KalturaPlayer?, mediaId: String?, listener: KalturaPlayer.OnEntryLoadListener) {
        if (player == null || mediaId.isNullOrBlank()) return
        player.loadMedia(OVPMediaOptions(mediaId), listener)
    }

    /**
     * Takes a player back: it is paused and taken off its container, then kept for reuse while the
     * stash has room.
     */
    @JvmStatic
    fun stashPlayer(player: KalturaPlayer?) {
        if (player == null || stash.contains(player)) return
        player.pause()
        (player.playerView.parent as? ViewGroup)?.removeView(player.playerView)
        if (stash.size < MAX_STASHED) {
            stash.addLast(player)
        } else {
            player.destroy()
        }
    }

    /** The poster of an entry, from the thumbnail service of the partner. */
    @JvmStatic
    fun buildThumbnailUrl(context: Context, mediaId: String): String =
        context.getString(R.string.kaltura_thumbnail_url, partnerId(context), mediaId)

    private fun partnerId(context: Context): Int = context.resources.getInteger(R.integer.kaltura_partner_id)
}
