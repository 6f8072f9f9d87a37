/*
 * Each execute call hands one GET to a shared pool of daemon threads and returns at once; I/O and
 * URL errors go to logError with the factory's log level and tag instead of reaching the caller.
 */
package de.evlator.httpx

import android.net.TrafficStats
import de.evlator.httpx.internal.logError
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * Requests [url] in the background (GET) and ignores the answer, as for event pixels.
 */
open class HttpClientNoOpTask(private val url: String) {

	fun execute(id: Int) {
		sExecutor.execute {
			TrafficStats.setThreadStatsTag(id)
			try {
				sCallFactory.newCall(Request.Builder().url(url).build()).execute().close()
			} catch (e: IOException) {
				logError(sCallFactory.logLevel, sCallFactory.logTag, e)
			} catch (e: IllegalArgumentException) {
				// not an http(s) URL
				logError(sCallFactory.logLevel, sCallFactory.logTag, e)
			} finally {
				// Pool threads are reused, so the tag set from id is cleared for whatever task
				// runs next on this thread.
				TrafficStats.clearThreadStatsTag()
			}
		}
	}

	private companion object {
		private val sCallFactory = HttpClientCallFactory("NoOpTask")

		private val sExecutor = Executors.newCachedThreadPool { runnable ->
			Thread(runnable, "HttpClientNoOpTask").apply { isDaemon = true }
		}
	}
}
