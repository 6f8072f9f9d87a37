/*
 * Keeps a process-wide view of the music stream volume as a 0..1 ratio, plus a separate mute
 * toggle, and pushes each change to registered listeners. For AbstractCoreActivity instances,
 * onActivityStart fetches the AudioManager and registers the shared volume receiver, and
 * onActivityStop unregisters it. onActivityResume, the key handlers and that receiver all re-read
 * the volume through updateSystemVolume. Until an AudioManager has been obtained, those reads do
 * nothing and ratioSystemVolume stays -1.
 */
package de.evlator.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log
import android.view.KeyEvent
import de.evlator.model.ISystemVolumeChangedListener
import de.evlator.rezepte.AbstractCoreActivity
import java.util.concurrent.CopyOnWriteArrayList

object SystemVolumeHelper {

    /**
     * Switch for logMe; while it is false nothing is written to the log.
     */
    private val DEBUG = false
    private val TAG: String = SystemVolumeHelper::class.java.getSimpleName()

    /**
     * Mute state is held only here: onMuteClicked flips it, and it is never read from or written
     * to the AudioManager. Like ratioSystemVolume, the setter notifies listeners only on a real
     * change.
     */
    var isMuted = false

        private set(value) {
            if (value != field) {
                field = value
                informListenersOnMuteChanged(value)
            }
        }

    /**
     * Copy-on-write, so a listener may register or unregister from inside a callback without
     * disturbing the loop that is notifying it.
     */
    private val listeners = CopyOnWriteArrayList<ISystemVolumeChangedListener>()

    private var audioManager: AudioManager? = null
    private var currentSystemVolume = -1
    private var maxSystemVolume = -1

    /**
     * One receiver instance is shared by every started activity.
     */
    private val volumeChangeReceiver = VolumeChangeReceiver()

    /**
     * Music volume as a ratio (0..1) of the stream maximum, as the players take it. It stays -1
     * until the first read after an AudioManager is available.
     */
    var ratioSystemVolume = -1f

        private set(value) {
            if (value != field) {
                field = value
                informListenersOnVolumeChanged(value)
            }
        }

    /**
     * Null is ignored, and addIfAbsent keeps a listener from being added twice, so it gets each
     * callback once.
     */
    fun registerListener(l: ISystemVolumeChangedListener?) {
        l?.let { listeners.addIfAbsent(l) }
    }

    fun unregisterListener(l: ISystemVolumeChangedListener?) {
        l?.let { listeners.remove(l) }
    }

    fun onMuteClicked() {
        logMe("onMuteClicked()")
        isMuted = !isMuted
    }

    /**
     * Any key code leads to a re-read; the volume keys are singled out only for logging.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent?) {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> logMe("key volume up is down")
            KeyEvent.KEYCODE_VOLUME_DOWN -> logMe("key volume down is down")
        }
        updateSystemVolume()
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent?) {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> logMe("key volume up is up")
            KeyEvent.KEYCODE_VOLUME_DOWN -> logMe("key volume down is up")
        }
        updateSystemVolume()
    }

    fun onKeyLongPressed(keyCode: Int, event: KeyEvent?) {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> logMe("key volume up is long pressed")
            KeyEvent.KEYCODE_VOLUME_DOWN -> logMe("key volume down is long pressed")
        }
        updateSystemVolume()
    }

    fun onActivityStart(act: Activity) {
        logMe("onActivityStart = " + act)

        if (act is AbstractCoreActivity) {
            if (audioManager == null) {
                // Fetched from the application context, so the cached manager does not hold on to
                // this activity.
                audioManager = act.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            }

            // register receiver
            try {
                // Registration errors are caught and printed so that starting the activity still
                // completes.
                act.registerReceiver(volumeChangeReceiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }


    /**
     * Re-reads for any activity type, which picks up changes made while the receiver was
     * unregistered.
     */
    fun onActivityResume(act: Activity) {
        logMe("onActivityResume = " + act)

        updateSystemVolume()
    }

    fun onActivityStop(act: Activity) {
        logMe("onActivityStop = " + act)

        if (act is AbstractCoreActivity) {
            if (audioManager == null) {
                audioManager = null
            }

            // unregister receiver
            try {
                // Unregistering a receiver that this activity never registered throws; that error
                // is caught and printed the same way.
                act.unregisterReceiver(volumeChangeReceiver)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    private fun updateSystemVolume(): Unit {
        val audioManager = audioManager
        if (audioManager != null) {
            currentSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            // For example, volume 7 of a maximum of 15 gives 0.4667.
            this.ratioSystemVolume = currentSystemVolume.toFloat() / maxSystemVolume
        }
    }

    private fun informListenersOnVolumeChanged(volume: Float): Unit {
        logMe("system volume changed to " + volume)

        // Listeners run synchronously on the thread that triggered the read.
        for (listener in listeners) {
            listener.onVolumeChanged(volume)
        }
    }

    private fun informListenersOnMuteChanged(muted: Boolean): Unit {
        logMe("onMuteChanged to " + muted)

        for (listener in listeners) {
            listener.onMuteChanged(muted)
        }
    }

    private fun logMe(message: String) {
        if ((DEBUG)) Log.d(this.TAG, message)
    }

    /**
     * This nested class can call the private functions above because they belong to the singleton
     * object.
     */
    class VolumeChangeReceiver: BroadcastReceiver() {


        override fun onReceive(context: Context?, intent: Intent?) {
            // only react to volume changes
            if ("android.media.VOLUME_CHANGED_ACTION" == intent?.action) {
                logMe("onReceive(), volumeChanged")
                updateSystemVolume()
            }
        }
    }
}
