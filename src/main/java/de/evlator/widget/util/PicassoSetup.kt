package de.evlator.widget.util

import android.content.Context
import com.squareup.picasso.Picasso
import de.evlator.httpx.picasso.configureCallFactoryAndDiskCache

private var sInstalled = false

/**
 * Makes Picasso's singleton (Picasso.get()) the app's: loads go through the app's HTTP client
 * with a disk cache. Picasso takes one singleton per process, so later calls keep the first.
 */
fun PicassoSetup(context: Context) {
    synchronized(Picasso::class.java) {
        if (!sInstalled) {
            Picasso.setSingletonInstance(Picasso.Builder(context.applicationContext).configureCallFactoryAndDiskCache(context).build())
            sInstalled = true
        }
    }
}
