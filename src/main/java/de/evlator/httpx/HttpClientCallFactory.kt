/*
 * Wraps a Call.Factory, either the one given or HttpClient's shared OkHttp client. Each created
 * call gets the global User-Agent, a KnownTag tag and a numbered call log tag. newCall may rebuild
 * the request with the header, then draws a process-wide id under a lock on HttpClient and creates
 * the call. When debug logging is active, the call is wrapped in CallDelegate, which logs the
 * request line, any Range header and a response summary for both execute and enqueue. The logTag
 * setter keeps callLogTag in step with logTag.
 */
package de.evlator.httpx

import android.util.Log
import de.evlator.httpx.internal.KnownTag
import de.evlator.httpx.internal.attachCallLogTag
import de.evlator.httpx.internal.logError
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Timeout
import java.io.IOException

/**
 * HTTP client call factory.
 *
 * @constructor Creates a new instance of HTTP client call factory.
 * @param logTagSuffix Log tag suffix.
 * @param mCallFactory Call factory.
 * @param mForceUserAgent `true` to force an adding of the `User-Agent` header.
 */
@Suppress("SpellCheckingInspection", "ProtectedInFinal")
open class HttpClientCallFactory(logTagSuffix: String, protected var mCallFactory: Call.Factory? = null, private val mForceUserAgent: Boolean = false) : Call.Factory {

	/**
	 * Always logTag plus ".Call"; it is set in init and then only by the logTag setter.
	 */
	private var callLogTag: String

	/**
	 * Gets or sets the log level.
	 */
	var logLevel: Int = Log.WARN

	/**
	 * Gets or sets the log tag.
	 */
	@set:JvmName("setLogTag")
	var logTag: String = HttpClient.getLogTag() + "." + logTagSuffix
		set(value) {
			if (field != value) {
				field = value
				callLogTag = "$value.Call"
			}
		}

	init {
		callLogTag = "$logTag.Call"
	}

	/**
	 * Gets the HTTP client call factory.
	 *
	 * @return Returns the HTTP client call factory.
	 */
	protected open fun getCallFactory(): Call.Factory = mCallFactory ?: HttpClient.getOkHttpClient()

	@Suppress("ThrowableNotThrown")
	override fun newCall(request: Request): Call {
		val userAgent = HttpClient.getUserAgent()
		// No rewrite happens when the user agent is blank, or when forcing is off and the request
		// already has the header. For example, with mForceUserAgent false and "User-Agent: X"
		// present, the request is left unchanged.
		val builder: Request.Builder? = if (userAgent.isNullOrBlank() || !mForceUserAgent && request.headers["user-agent"] != null) null
			else try {
				request.newBuilder().apply {
					header("User-Agent", userAgent)
				}
			} catch (error: Throwable) {
				// If adding the header throws, the error is logged and the original request is
				// used unchanged.
				logError(logLevel, logTag, error)
				null
			}

		val callFactory = getCallFactory()
		// Captures the current tag once, so a later setter call does not change what this call's
		// delegate logs under.
		val logTag = logTag
		// The lock on HttpClient keeps ids unique and increasing across all factories and threads.
		val id = synchronized(HttpClient) { ++HttpClient.ID }
		val call = callFactory.newCall((builder ?: request.newBuilder())
				.tag(KnownTag::class.java, KnownTag)
				.attachCallLogTag(callLogTag, id)
				.build())

		// Wraps only when logLevel is DEBUG or VERBOSE, or the tag is loggable at DEBUG. With the
		// WARN default and logging off, the bare call is returned.
		return if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) CallDelegate(id, logTag, callFactory, call)
			else call
	}

	private class CallDelegate(private val mId: Int, private val mLogTag: String, private val mCallFactory: Call.Factory, private val mCall: Call) : Call {

		override fun request(): Request = mCall.request()

		@Suppress("ThrowableNotThrown")
		override fun execute(): Response {
			logCall()
			val response = mCall.execute()
			logResponse(response)

			return response
		}

		@Suppress("ThrowableNotThrown")
		override fun enqueue(responseCallback: Callback) {
			logCall()
			mCall.enqueue(CallbackDelegate(responseCallback))
		}

		override fun cancel() {
			mCall.cancel()
		}

		override fun isExecuted(): Boolean = mCall.isExecuted()

		override fun isCanceled(): Boolean = mCall.isCanceled()

		override fun timeout(): Timeout = mCall.timeout()

		/**
		 * The clone keeps the same id, so its log lines share the original's number.
		 */
		override fun clone(): Call = CallDelegate(mId, mLogTag, mCallFactory, mCall.clone())

		private fun logCall() {
			val request = mCall.request()
			Log.d(mLogTag, "[$mId] ${request.method} ${request.url}")

			request.headers["Range"]?.also {
				Log.d(mLogTag, "[$mId] Range: $it")
			}
		}

		private fun logResponse(response: Response) {
			val request = mCall.request()

			// Produces a line such as "[7] PROTOCOL=h2 CODE=200 CONN-COUNT=2 [CACHED]". The
			// connection count appears only when the factory is an OkHttpClient, and REDIRECTED
			// appears when the final URL differs from the requested one.
			Log.d(mLogTag,
					"[$mId] PROTOCOL=${response.protocol} CODE=${response.code}${(mCallFactory as? OkHttpClient)?.let { " CONN-COUNT=${it.connectionPool.connectionCount()}"}.orEmpty()} ${
					if (request.url != response.request.url) " REDIRECTED=${response.request.url}" else ""}${if (response.cacheResponse != null) " [CACHED]" else ""}")
		}

		inner class CallbackDelegate(private val mResponseCallback: Callback) : Callback {
			override fun onFailure(call: Call, e: IOException) {
				// Hands the callback this delegate instead of the inner call, so callers see the
				// Call they enqueued.
				mResponseCallback.onFailure(this@CallDelegate, e)
			}

			override fun onResponse(call: Call, response: Response) {
				logResponse(response)
				mResponseCallback.onResponse(this@CallDelegate, response)
			}
		}
	}
}
