/*
 * Base class for monitoring connectivity. `ConnectivityManager` callbacks are turned into Handler
 * messages with `what` codes 1–6 and posted to `mHandler`, so they are handled on that handler's
 * thread. `HandlerCallback` handles code 0, which unregisters and clears `registered`, and code 7,
 * which updates reachability. Both run while locked on `NetworkStatusTracker`. Subclasses supply
 * the active-network queries, the status code and the actual registration.
 */
package de.evlator.net.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Message
import de.evlator.net.NetworkStatusTracker

abstract class NetworkManager {
    /**
     * Payloads: the network alone, or a `Pair` with its capabilities or link properties.
     * `onLosing` puts `maxMsToLive` in arg1, and `onUnavailable` sends no object.
     */
    protected inner class HandlerNetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Message.obtain(mHandler, 1, network)
                    .sendToTarget()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            Message.obtain(mHandler, 2, Pair(network, networkCapabilities))
                    .sendToTarget()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            Message.obtain(mHandler, 3, Pair(network, linkProperties))
                    .sendToTarget()
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            Message.obtain(mHandler, 4, maxMsToLive, 0, network)
                    .sendToTarget()
        }

        override fun onLost(network: Network) {
            Message.obtain(mHandler, 5, network)
                    .sendToTarget()
        }

        override fun onUnavailable() {
            Message.obtain(mHandler, 6)
                    .sendToTarget()
        }
    }

    open inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                // unregister all callbacks
                0 -> {
                    // Locking on `NetworkStatusTracker` keeps the unregistration and the flag
                    // reset together, as one step, against other code that locks the same object.
                    synchronized(NetworkStatusTracker) {
                        unregisterNetworkCallbacks()
                        registered = false
                    }
                }
                // update network reachability
                7 -> {
                    synchronized(NetworkStatusTracker) {
                        NetworkStatusTracker.updateNetworkReachability()
                    }
                }
                else -> return false
            }
            return true
        }
    }

    /**
     * Cleared when message 0 is handled.
     */
    var registered = false
    protected var mNetwork: Network? = null
    /**
     * Read from `NetworkStatusTracker` on every access, not cached here.
     */
    protected val mConnectivityManager
        get() = NetworkStatusTracker.connectivityManager
    /**
     * Must be assigned before any callback fires, since each callback builds a Message aimed at
     * it. Reading it unassigned throws `UninitializedPropertyAccessException`.
     */
    lateinit var mHandler: Handler

    abstract fun getActiveNetwork(): Network?

    abstract fun connectionStatus(): Int

    abstract fun getActiveNetworkInfo(): NetworkInfo?

    /**
     * Register for network state changes
     */
    abstract fun registerNetworkCallbacks(context: Context)

    /**
     * Unregister network changes
     */
    abstract fun unregisterNetworkCallbacks()
}
