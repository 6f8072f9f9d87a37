package de.evlator.httpx.picasso

import android.content.Context
import android.os.StatFs
import com.squareup.picasso.Picasso
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientCallFactory
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A [Downloader] which guarantees that cache is configured correctly.
 */
private class Downloader constructor(context: Context, minCacheSize: Long, maxCacheSize: Long) :
        HttpClientCallFactory("Picasso"), com.squareup.picasso.Downloader {

    private lateinit var mOkHttpClientWithCache: OkHttpClient

    private val mCache: Cache

    init {
        // Create disk cache in cache directory
        var cacheDir = File(context.applicationContext.cacheDir, "picasso-cache")
        if (!cacheDir.exists()) cacheDir.mkdirs()

        // Try to obtain file system size and calculate cache size
        var cacheSize =
            try {
                val stat = StatFs(cacheDir.absolutePath)
                // blockCount times blockSize is the size of the whole file system, not its free
                // space. Example: 32 GiB gives about 655 MiB, which is clamped to maxCacheSize;
                // 100 MiB gives 2 MiB, which is raised to minCacheSize.
                val totalSize = stat.blockCountLong * stat.blockSizeLong
                totalSize / 50 // 2% of the total file system size
            } catch (e: IllegalArgumentException) {
                minCacheSize
            }.coerceIn(minCacheSize, maxCacheSize)

        mCache = Cache(cacheDir, cacheSize)
    }

    @Synchronized
    override fun getCallFactory(): Call.Factory {
        // The cached client is rebuilt only when the shared client instance changes. Synchronized
        // so that concurrent callers never see a half-built pair.
        if (mCallFactory != HttpClient.getOkHttpClient()) {
            val client = HttpClient.getOkHttpClient()
            mCallFactory = client
            mOkHttpClientWithCache = client.newBuilder().cache(mCache).build()
        }

        return mOkHttpClientWithCache
    }

    @Throws(IOException::class)
    override fun load(request: Request): Response {
        return newCall(request).execute()
    }

    /**
     * The disk cache is closed here; the shared client stays open after Picasso shuts down.
     */
    override fun shutdown() {
        try {
            mCache.close()
        } catch (ignored: IOException) {
        }
    }
}

@JvmOverloads
fun Picasso.Builder.configureCallFactoryAndDiskCache(context: Context,
                                                     minCacheSize: Long = (5 * 1024 * 1024).toLong(),
                                                     maxCacheSize: Long = (50 * 1024 * 1024).toLong()): Picasso.Builder {
    return downloader(Downloader(context, minCacheSize, maxCacheSize))
}
