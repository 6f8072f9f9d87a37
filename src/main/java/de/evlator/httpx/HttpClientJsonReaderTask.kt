package de.evlator.httpx

import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.util.Log
import de.evlator.httpx.internal.logError
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Requests [url] (GET, or POST after [post]) and hands the JSON answer to [onProcess].
 *
 * Exactly one of [onFinish], [onFailure] and [onCancelled] follows each run. [execute] with the
 * looper of the calling thread runs everything on that thread and returns when done; with another
 * looper the request runs in the background and the outcome is delivered on that looper; without
 * a looper everything runs in the background.
 */
abstract class HttpClientJsonReaderTask {

	@get:Throws(MalformedURLException::class)
	abstract val url: URL

	private var mContext: Context? = null
	private var mBody: RequestBody? = null

	@Volatile
	private var mState = STATE_NEW
	@Volatile
	private var mCancelled = false
	@Volatile
	private var mCall: Call? = null
	@Volatile
	private var mLastRequestUrl: URL? = null
	@Volatile
	private var mLastResponseUrl: URL? = null

	/**
	 * @return the state; 7 = failed
	 */
	fun getState(): Int = mState

	/**
	 * @return the context handed to [execute]
	 */
	fun getContext(): Context = mContext ?: throw IllegalStateException("no context handed to execute")

	/**
	 * @return the URL last requested, or null before the request was sent
	 */
	fun getLastRequestUrl(): URL? = mLastRequestUrl

	/**
	 * @return the URL of the last response (after redirects), or null before a response came
	 */
	fun getLastResponseUrl(): URL? = mLastResponseUrl

	/**
	 * Sends [body] by POST instead of a GET.
	 */
	fun post(body: RequestBody) {
		mBody = body
	}

	/**
	 * Stops the request; [onCancelled] follows instead of [onFinish] or [onFailure] unless the
	 * outcome was already delivered.
	 */
	fun cancel() {
		mCancelled = true
		mCall?.cancel()
	}

	/**
	 * Runs the request in the background; the outcome is delivered on the main thread.
	 */
	fun execute(id: Int) {
		execute(id, Looper.getMainLooper(), null, false)
	}

	fun execute(id: Int, looper: Looper?, context: Context?) {
		execute(id, looper, context, looper != null && looper == Looper.myLooper())
	}

	private fun execute(id: Int, looper: Looper?, context: Context?, synchronous: Boolean) {
		if (context != null) mContext = context
		mState = STATE_RUNNING
		onInit()
		if (synchronous) {
			deliver(run(id))
		} else {
			val handler = looper?.let { Handler(it) }
			sExecutor.execute {
				val outcome = run(id)
				if (handler == null) deliver(outcome) else handler.post { deliver(outcome) }
			}
		}
	}

	private class Outcome(val errorCode: Int, val statusCode: Int, val error: Throwable?)

	/**
	 * @return null on success, else the failure
	 */
	private fun run(id: Int): Outcome? {
		if (mCancelled) return null
		TrafficStats.setThreadStatsTag(id)
		var statusCode = -1
		try {
			val requestUrl = try {
				url
			} catch (e: MalformedURLException) {
				return Outcome(ERROR_URL, -1, e)
			}
			val builder = Request.Builder().url(requestUrl)
			mBody?.let { builder.post(it) }
			onPrepareRequest(builder)
			val call = sCallFactory.newCall(builder.build())
			mCall = call
			mLastRequestUrl = requestUrl
			if (mCancelled) return null
			call.execute().use { response ->
				mLastResponseUrl = response.request.url.toUrl()
				statusCode = response.code
				if (!response.isSuccessful) return Outcome(ERROR_HTTP, statusCode, null)
				val text = response.body?.string().orEmpty()
				onProcess(JsonReader(text))
			}
			return null
		} catch (e: IOException) {
			return Outcome(ERROR_NETWORK, statusCode, e)
		} catch (e: JsonException) {
			return Outcome(ERROR_PROCESS, statusCode, e)
		} catch (e: RuntimeException) {
			return Outcome(ERROR_PROCESS, statusCode, e)
		} finally {
			mCall = null
			TrafficStats.clearThreadStatsTag()
		}
	}

	private fun deliver(outcome: Outcome?) {
		when {
			mCancelled -> {
				mState = STATE_CANCELLED
				onCancelled()
			}
			outcome == null -> {
				mState = STATE_FINISHED
				onFinish()
			}
			else -> {
				mState = STATE_FAILED
				outcome.error?.let { logError(Log.WARN, sCallFactory.logTag, it) }
				onFailure(outcome.errorCode, outcome.statusCode, outcome.error)
			}
		}
	}

	/**
	 * Called by [execute] on the calling thread before the request is built.
	 */
	protected open fun onInit() {}

	/**
	 * Called before the request is sent, to add headers and the like.
	 */
	protected open fun onPrepareRequest(builder: Request.Builder) {}

	/**
	 * Reads the answer of a successful request; an exception thrown here makes the run fail.
	 */
	@Throws(IOException::class, JsonException::class)
	protected abstract fun onProcess(reader: JsonReader)

	protected open fun onFinish() {}

	/**
	 * @param errorCode what failed: [ERROR_URL], [ERROR_NETWORK], [ERROR_HTTP] or [ERROR_PROCESS]
	 * @param statusCode the HTTP status code, or -1 without a response
	 * @param error the cause, if any
	 */
	protected open fun onFailure(@HttpClientErrorCode errorCode: Int, statusCode: Int, error: Throwable?) {}

	protected open fun onCancelled() {}

	companion object {
		const val ERROR_URL = 1
		const val ERROR_NETWORK = 2
		const val ERROR_HTTP = 3
		const val ERROR_PROCESS = 4

		private const val STATE_NEW = 0
		private const val STATE_RUNNING = 1
		private const val STATE_FINISHED = 5
		private const val STATE_CANCELLED = 6
		private const val STATE_FAILED = 7

		private val sCallFactory = HttpClientCallFactory("JsonReaderTask")

		private val sExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
			Thread(runnable, "HttpClientJsonReaderTask").apply { isDaemon = true }
		}
	}
}
