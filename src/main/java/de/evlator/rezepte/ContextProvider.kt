/*
 * Keeps weak references to one general context and one application context for code that has none
 * of its own, without preventing either from being collected. Each getter falls back to the other
 * reference when its first choice is gone, and getAnyContext throws when both are. All members
 * lock the same object monitor, and that lock is reentrant, so setApplicationContext can call
 * setContext while holding it.
 */
package de.evlator.rezepte

import android.content.Context
import java.lang.ref.WeakReference

object ContextProvider {
    private var mApplicationContext: WeakReference<Context>? = null
    private var mContext: WeakReference<Context>? = null

    @JvmStatic
    @Synchronized
    fun getContext(): Context? {
        // Example: after only setApplicationContext(app), this skips the empty reference and
        // returns app.
        var context = mContext?.get()
        if (context != null) {
            return context
        }

        context = mApplicationContext?.get()
        if (context != null) {
            return context
        }

        return null
    }

    @JvmStatic
    @Synchronized
    fun setContext(value: Context?) {
        if (value == null) {
            return
        }

        // The comparison is by identity. Passing the object already held keeps the existing
        // reference, and any other object replaces it.
        if (value !== mContext?.get()) {
            mContext = WeakReference(value)
        }

        // Example: setContext(activityA) with nothing stored keeps activityA and its
        // applicationContext. A later setContext(activityB) replaces only the general reference.
        if (mApplicationContext?.get() == null) {
            val applicationContext: Context? = value.applicationContext
            if (applicationContext != null) {
                mApplicationContext = WeakReference(applicationContext)
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun getApplicationContext(): Context? {
        var context = mApplicationContext?.get()
        if (context != null) {
            return context
        }

        context = mContext?.get()
        if (context != null) {
            return context
        }

        return null
    }

    @JvmStatic
    @Synchronized
    fun setApplicationContext(value: Context?) {
        if (value == null) {
            return
        }

        if (value !== mApplicationContext?.get()) {
            mApplicationContext = WeakReference(value)
            // With no general context held, the application context fills that slot too. Inside
            // setContext the application reference is already set, so it is left unchanged.
            if (mContext?.get() == null) {
                setContext(value)
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun getAnyContext(): Context {
        var context = mContext?.get()
        if (context != null) {
            return context
        }

        context = mApplicationContext?.get()
        if (context != null) {
            return context
        }

        // Reached only when neither reference was ever set or both have been collected.
        throw IllegalStateException("Missing Context")
    }
}
