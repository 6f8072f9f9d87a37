package de.evlator.httpx.internal

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientExperiments
import java.io.IOException
import okhttp3.Request

/**
 * Tags the requests built by the app's own call factories.
 */
object KnownTag

/**
 * Log tag and id of one call, attached to its request.
 */
class CallLogTag(val tag: String, val id: Int)

fun Request.Builder.attachCallLogTag(tag: String, id: Int): Request.Builder = tag(CallLogTag::class.java, CallLogTag(tag, id))

/**
 * Logs [error] when [level] (or the tag's loggable level) allows errors, and reports it as a
 * non-fatal when the client's reports are on; I/O errors only with the extended reports.
 */
fun logError(level: Int, tag: String, error: Throwable) {
	if (level <= Log.ERROR || Log.isLoggable(tag, Log.ERROR)) Log.e(tag, error.message ?: error.toString(), error)
	if (HttpClient.isCrashlyticsNonFatalReports() && (error !is IOException || HttpClientExperiments.extendedCrashlyticsNonFatalReports)) {
		FirebaseCrashlytics.getInstance().recordException(error)
	}
}
