/*
 * Resolves canonical host names through an optional native library and wraps okhttp `Dns`
 * resolvers in a per-instance LRU fallback cache. The library is loaded once, when the object is
 * first initialised, and the outcome is kept in `mNativeLoaded`. `cache()` hands out resolvers:
 * each fresh non-empty answer from the parent is stored, and the stored list is returned when the
 * parent later answers with an empty list or throws `UnknownHostException`.
 */
package de.evlator.net

import android.content.Context
import android.util.Log
import android.util.LruCache
import de.evlator.httpx.HttpClient
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import okhttp3.Dns

object DnsUtils {
    /**
     * A failed load is swallowed and leaves the flag false, so `lookupCanonicalName` returns null.
     * The stack trace is logged only when debug logging is enabled, the message alone at warn
     * level, and nothing below that.
     */
    private val mNativeLoaded = try {
        System.loadLibrary("dnsutils")
        true
    } catch (t: Throwable) {
        if (HttpClient.getLogLevel() <= Log.WARN || Log.isLoggable(HttpClient.getLogTag(), Log.WARN))
            if (HttpClient.getLogLevel() <= Log.DEBUG || Log.isLoggable(HttpClient.getLogTag(), Log.DEBUG))
                Log.w(HttpClient.getLogTag(), t.message ?: "failed to load dns library", t)
            else
                Log.w(HttpClient.getLogTag(), t.message ?: "failed to load dns library")
        false
    }

    /**
     * Shared cache over `Dns.SYSTEM`. `cache()` reuses it only when the caller passes that very
     * instance, since `===` compares identity.
     */
    private val mDnsCache = DnsCache(Dns.SYSTEM)

    fun cache(parent: Dns = Dns.SYSTEM): Dns {
        // An existing `DnsCache` is returned as is, so it is never wrapped twice. Any other parent
        // gets a new cache with its own separate LRU on each call.
        return if (parent is DnsCache) parent
        else if (mDnsCache.parent === parent) mDnsCache
        else DnsCache(parent)
    }

    @JvmStatic
    fun lookupCanonicalName(hostname: String, context: Context? = null): String? {
        // Skips the native call and returns null when the library did not load, when the name is
        // an IPv4 or unbracketed IPv6 literal, or when `connectionStatus` returns anything but 1.
        return if (mNativeLoaded && !hostname.isIpAddress() && NetworkStatusTracker.connectionStatus(context, context == null) == 1) {
            nativeLookupCanonicalName(hostname)
        } else null
    }

    private external fun nativeLookupCanonicalName(
            hostname: String
    ): String?

    private class DnsCache(val parent: Dns) : Dns {
        // Holds at most 100 host names. Keys are lowercased with `Locale.ENGLISH`, so
        // "Example.COM" and "example.com" share one entry.
        private val mCache = LruCache<String, List<InetAddress>>(100)

        override fun lookup(hostname: String): List<InetAddress> {
            try {
                // The parent lookup runs outside the lock, so a slow resolver does not block other
                // threads' cache reads.
                val result = parent.lookup(hostname)
                synchronized(mCache) {
                    // A non-empty answer replaces the cached entry. An empty answer falls back to
                    // the cached list, or to an empty list when nothing is stored.
                    if (result.isNotEmpty()) {
                        mCache.put(hostname.lowercase(Locale.ENGLISH), result)
                        return result
                    } else {
                        // use cached results
                        return mCache.get(hostname.lowercase(Locale.ENGLISH))
                                ?.let {
                                    Log.w("DnsCache", "use cached result for $hostname [result was empty]")
                                    return it
                                }
                                ?: emptyList()
                    }
                }
            } catch (e: UnknownHostException) {
                // use cached results
                synchronized(mCache) {
                    // Only `UnknownHostException` uses the cache: a cached list is returned,
                    // otherwise the exception is rethrown. Other exceptions pass through
                    // untouched.
                    return mCache[hostname.lowercase(Locale.ENGLISH)]
                            ?.let {
                                Log.w("DnsCache", "use cached result for $hostname [unknown host exception]")
                                return it
                            }
                            ?: throw e
                }
            }
        }
    }
}
