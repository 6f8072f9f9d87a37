/*
 * Builds a horizontal seek bar and a minutes:seconds label in code and keeps both in step with a
 * KalturaPlayer. update() is the only place that reads the player. The setters for player, ad flag
 * and player state all call it. After resume(), a posted Runnable also calls it every 500 ms until
 * release() or detachment removes it. User drags on the bar seek the player directly.
 */
package de.evlator.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.kaltura.playkit.PlayerState
import com.kaltura.tvplayer.KalturaPlayer
import java.util.Locale

/**
 * Seek bar and time of the player it is given. While resumed it follows the player's position;
 * seeking is possible once an entry is loaded, unless an ad plays or a state other than READY was
 * reported.
 */
class PlaybackControlsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    var player: KalturaPlayer? = null
        set(value) {
            // Refreshes at once, so assigning null clears the bar and label.
            field = value
            update()
        }

    private val seekBar = SeekBar(context)
    private val timeView = TextView(context)
    private var playerState: PlayerState? = null
    private var adPlaying = false
    /**
     * True while the user's finger is on the bar, so polling does not move the thumb under it.
     */
    private var tracking = false

    private val updater = object : Runnable {
        override fun run() {
            update()
            postDelayed(this, UPDATE_INTERVAL)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(timeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is in milliseconds because max is set to the duration, so it goes
                // straight to seekTo.
                if (fromUser) player?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                tracking = true
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                tracking = false
            }
        })
        update()
    }

    /** Starts following the player's position. */
    fun resume() {
        // Removing first keeps repeated resume calls from stacking several polling loops.
        removeCallbacks(updater)
        post(updater)
    }

    /** Stops following and lets go of the player. */
    fun release() {
        removeCallbacks(updater)
        player = null
    }

    fun setSeekBarStateForAd(isAdPlaying: Boolean) {
        adPlaying = isAdPlaying
        update()
    }

    fun setPlayerState(state: PlayerState) {
        playerState = state
        update()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(updater)
        super.onDetachedFromWindow()
    }

    private fun update() {
        val player = player
        val duration = player?.duration ?: -1L
        // A null player gives -1 and disables the bar; a null state, meaning none has been
        // reported yet, allows seeking.
        seekBar.isEnabled = duration > 0 && !adPlaying && (playerState == null || playerState == PlayerState.READY)
        if (player == null || duration <= 0) {
            seekBar.progress = 0
            timeView.text = ""
            return
        }
        seekBar.max = duration.toInt()
        if (!tracking) seekBar.progress = player.currentPosition.toInt()
        timeView.text = "${format(player.currentPosition)} / ${format(duration)}"
    }

    /**
     * Minutes do not roll over into hours: 3,725,000 ms gives 62:05.
     */
    private fun format(ms: Long): String = String.format(Locale.GERMAN, "%d:%02d", ms / 60000, ms / 1000 % 60)

    companion object {
        private const val UPDATE_INTERVAL = 500L
    }
}
