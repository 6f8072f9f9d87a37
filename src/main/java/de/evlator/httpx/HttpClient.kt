package de.evlator.httpx

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.annotation.RawRes
import de.evlator.httpx.internal.CallLogTag
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The app's shared HTTP client: the OkHttp client every call goes through, the user agent, and the
 * server time taken from the `Date` header of responses from the registered time hosts.
 */
object HttpClient {

	/**
	 * Counter for call ids; callers increment it while holding the lock on this object.
	 */
	var ID: Int = 0

	private const val LOG_TAG = "HttpClient"
	private const val LOG_LEVEL = Log.WARN

	private val mTimeHosts = CopyOnWriteArraySet<String>()

	// Server time in ms and the elapsed-realtime clock when it was received; 0 until a time host
	// answered.
	@Volatile
	private var mServerTime = 0L
	@Volatile
	private var mServerTimeElapsed = 0L

	@Volatile
	private var mUserAgent: String? = null

	@Volatile
	private var mCrashlyticsNonFatalReports = false

	@Volatile
	private var mOkHttpClient: OkHttpClient = OkHttpClient.Builder().addNetworkInterceptor(ServerTimeInterceptor).build()

	@JvmStatic
	fun getLogTag(): String = LOG_TAG

	@JvmStatic
	fun getLogLevel(): Int = LOG_LEVEL

	@JvmStatic
	fun getOkHttpClient(): OkHttpClient = mOkHttpClient

	/**
	 * Replaces the shared client. The server-time reading is added to it when missing, so a client
	 * built from scratch still keeps the server time current.
	 */
	@JvmStatic
	fun setOkHttpClient(client: OkHttpClient) {
		mOkHttpClient = if (client.networkInterceptors.contains(ServerTimeInterceptor)) client
			else client.newBuilder().addNetworkInterceptor(ServerTimeInterceptor).build()
	}

	@JvmStatic
	fun getUserAgent(): String? = mUserAgent

	/**
	 * Appends a product token to the user agent, separated by a blank.
	 */
	@JvmStatic
	@Synchronized
	fun appendUserAgent(token: String) {
		if (token.isBlank()) return
		val current = mUserAgent
		mUserAgent = if (current.isNullOrBlank()) token.trim() else "$current ${token.trim()}"
	}

	/**
	 * Responses from [host] set the server time from their `Date` header.
	 */
	@JvmStatic
	fun registerTimeHost(host: String?) {
		if (!host.isNullOrBlank()) mTimeHosts.add(host.lowercase(Locale.ENGLISH))
	}

	/**
	 * @return the server time in milliseconds, or 0 while no time host has answered
	 */
	@JvmStatic
	fun getServerTime(): Long {
		val serverTime = mServerTime
		return if (serverTime <= 0L) 0L else serverTime + (SystemClock.elapsedRealtime() - mServerTimeElapsed)
	}

	/**
	 * @return the server time in seconds, or 0 while no time host has answered
	 */
	@JvmStatic
	fun getServerTimeInt(): Int = (getServerTime() / 1000L).toInt()

	@JvmStatic
	fun setCrashlyticsNonFatalReports(enabled: Boolean) {
		mCrashlyticsNonFatalReports = enabled
	}

	internal fun isCrashlyticsNonFatalReports(): Boolean = mCrashlyticsNonFatalReports

	/**
	 * Trusts the certificates in the raw resource [resId] (PEM or DER) in addition to the system's
	 * certificate authorities; used on old devices that lack newer root certificates.
	 */
	@JvmStatic
	fun setAdditionalCAs(context: Context, @RawRes resId: Int) {
		val certificates = context.resources.openRawResource(resId).use {
			CertificateFactory.getInstance("X.509").generateCertificates(it)
		}
		val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
		certificates.forEachIndexed { index, certificate -> keyStore.setCertificateEntry("ca$index", certificate) }

		val system = trustManager(null)
		val additional = trustManager(keyStore)
		val combined = object : X509TrustManager {
			override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
				system.checkClientTrusted(chain, authType)
			}

			override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
				try {
					system.checkServerTrusted(chain, authType)
				} catch (e: CertificateException) {
					additional.checkServerTrusted(chain, authType)
				}
			}

			override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers + additional.acceptedIssuers
		}
		val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(combined), null) }
		setOkHttpClient(getOkHttpClient().newBuilder().sslSocketFactory(sslContext.socketFactory, combined).build())
	}

	private fun trustManager(keyStore: KeyStore?): X509TrustManager {
		val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
		factory.init(keyStore)
		return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
	}

	private object ServerTimeInterceptor : Interceptor {
		override fun intercept(chain: Interceptor.Chain): Response {
			val request = chain.request()
			val response = chain.proceed(request)
			if (mTimeHosts.contains(request.url.host.lowercase(Locale.ENGLISH))) {
				response.headers.getDate("Date")?.let {
					mServerTimeElapsed = SystemClock.elapsedRealtime()
					mServerTime = it.time
				}
			}
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				val tag = request.tag(CallLogTag::class.java)
				Log.d(tag?.tag ?: LOG_TAG, "[${tag?.id ?: "-"}] ${response.code} ${request.method} ${request.url}")
			}
			return response
		}
	}
}
