/*
 * Keeps one process-wide connectivity status and passes changes on to the registered listeners.
 * The network manager is created lazily on the first call that brings a Context. The first
 * registration stores the current status and registers network callbacks, whose messages arrive on
 * DefaultNetworkManager's main-looper handler. updateNetworkReachability compares a fresh reading
 * with the stored one and notifies listeners only on a real change. Removing the last listener
 * posts message 0 to that handler, and a later registration cancels that message if it is still
 * queued.
 */
package de.evlator.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import de.evlator.net.internal.NetworkManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks whether the device is online (connection status 1) or not (0) and tells the registered
 * listeners on the main thread when that changes. The system's network callbacks are registered
 * while at least one listener is.
 */
object NetworkStatusTracker {

    interface OnNetworkConnectionStatusChangeListener {
        fun onNetworkConnectionStatusChanged(connectionStatus: Int)
    }

    private const val TAG = "NetworkStatusTracker"
    /**
     * Sentinel for "no reading stored yet"; a change away from it is treated as the first reading
     * and notifies nobody.
     */
    private const val STATUS_UNKNOWN = -1

    private var mLogLevel = Log.WARN
    /**
     * Copy-on-write so the notification loop can iterate while listeners are added or removed from
     * other threads.
     */
    private val mListeners = CopyOnWriteArrayList<OnNetworkConnectionStatusChangeListener>()
    private var mNetworkManager: NetworkManager? = null
    private var mConnectionStatus = STATUS_UNKNOWN

    var connectivityManager: ConnectivityManager? = null
        private set

    @JvmStatic
    fun setLogLevel(level: Int) {
        mLogLevel = level
    }

    /**
     * Creates the manager once, on the first call with a non-null context; before that, a null
     * context leaves it null and callers fall back to the stored status.
     */
    private fun manager(context: Context?): NetworkManager? {
        if (mNetworkManager == null && context != null) {
            connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            mNetworkManager = DefaultNetworkManager()
        }
        return mNetworkManager
    }

    /**
     * @param cached true to answer with the last status seen by the network callbacks, if any,
     * instead of asking the system
     * @return 1 when online, else 0
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun connectionStatus(context: Context?, cached: Boolean = false): Int {
        if (cached && mConnectionStatus != STATUS_UNKNOWN) return mConnectionStatus
        // Without a manager the stored status answers, clamped so the -1 sentinel reads as 0.
        // Example: cached=true with stored 1 returns 1 without querying; cached=false asks the
        // manager whenever one exists.
        return manager(context)?.connectionStatus() ?: mConnectionStatus.coerceAtLeast(0)
    }

    @JvmStatic
    @Synchronized
    fun registerOnNetworkChangeListener(context: Context, listener: OnNetworkConnectionStatusChangeListener) {
        if (!mListeners.contains(listener)) mListeners.add(listener)
        val manager = manager(context) ?: return
        // Cancels a message 0 still queued from unregisterOnNetworkChangeListener, so a quick
        // re-registration keeps the current callbacks.
        manager.mHandler.removeMessages(0)
        if (!manager.registered) {
            // Seeds the stored status before callbacks start, so the first reading they trigger is
            // compared against a real value.
            mConnectionStatus = manager.connectionStatus()
            manager.registerNetworkCallbacks(context.applicationContext)
            manager.registered = true
        }
    }

    @JvmStatic
    @Synchronized
    fun unregisterOnNetworkChangeListener(listener: OnNetworkConnectionStatusChangeListener) {
        mListeners.remove(listener)
        // Only an emptied list posts message 0; nothing is unregistered directly here.
        if (mListeners.isEmpty()) mNetworkManager?.let { Message.obtain(it.mHandler, 0).sendToTarget() }
    }

    /**
     * Reads the status again and tells the listeners if it changed; runs on the main thread.
     */
    fun updateNetworkReachability() {
        val status = mNetworkManager?.connectionStatus() ?: return
        val previous = mConnectionStatus
        mConnectionStatus = status
        // The new value is stored even when nobody is notified.
        if (previous == status || previous == STATUS_UNKNOWN) return
        if (mLogLevel <= Log.DEBUG || Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "connection status $previous -> $status")
        for (listener in mListeners) listener.onNetworkConnectionStatusChanged(status)
    }

    private class DefaultNetworkManager : NetworkManager() {

        private var mCallback: HandlerNetworkCallback? = null

        init {
            mHandler = Handler(Looper.getMainLooper(), NetworkCallback())
        }

        /**
         * Codes 1 to 6 carry the system's network events: the network in use is remembered and
         * the reachability read again.
         */
        private inner class NetworkCallback : HandlerCallback() {
            override fun handleMessage(msg: Message): Boolean {
                if (super.handleMessage(msg)) return true
                // 1 remembers the network in obj; 5 clears it only if obj is the remembered
                // network; 6 clears it unconditionally. Any other code only schedules the re-read
                // below.
                when (msg.what) {
                    1 -> mNetwork = msg.obj as Network
                    5 -> if (mNetwork == msg.obj) mNetwork = null
                    6 -> mNetwork = null
                }
                // Removing before sending collapses a burst of events into a single queued message
                // 7.
                mHandler.removeMessages(7)
                mHandler.sendEmptyMessage(7)
                return true
            }
        }

        /**
         * Prefers the system's active network and falls back to the one remembered from messages.
         */
        override fun getActiveNetwork(): Network? = mConnectivityManager?.activeNetwork ?: mNetwork

        @Suppress("DEPRECATION")
        override fun connectionStatus(): Int = if (getActiveNetworkInfo()?.isConnected == true) 1 else 0

        @Suppress("DEPRECATION")
        override fun getActiveNetworkInfo(): NetworkInfo? = mConnectivityManager?.activeNetworkInfo

        override fun registerNetworkCallbacks(context: Context) {
            val callback = HandlerNetworkCallback()
            // Kept so unregisterNetworkCallbacks can hand back the same instance.
            mConnectivityManager?.registerDefaultNetworkCallback(callback)
            mCallback = callback
        }

        override fun unregisterNetworkCallbacks() {
            mCallback?.let { mConnectivityManager?.unregisterNetworkCallback(it) }
            mCallback = null
        }
    }
}
