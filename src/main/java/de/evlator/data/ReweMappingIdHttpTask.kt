/*
 * Fetches a mapping id from a JSON response at the URL built by buildReweApiUrl. onProcess reads
 * the response object and stores its "mappingId" string in mappingId. The companion helpers wrap a
 * JSON string as an application/json request body and copy a client that does not follow
 * redirects.
 */
package de.evlator.data

import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.model.AbstractAppConfig
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

open class ReweMappingIdHttpTask : HttpClientJsonReaderTask() {

	/**
	 * Stays null until onProcess finds a "mappingId" key; a missing key or a response that is not
	 * an object leaves it null.
	 */
	var mappingId: String? = null

	override val url: URL
		@Throws(MalformedURLException::class)
		get() = AbstractAppConfig.Companion.buildReweApiUrl()

	/**
	 * Reads the mapping id from the response object.
	 *
	 * @param reader The reader provided for reading the data from.
	 */
	@Throws(IOException::class, JsonException::class)
	override fun onProcess(reader: JsonReader) {
		if (!reader.optBeginObject()) {
			return
		}
		while (reader.hasNext()) {
			when (reader.nextName()) {
				"mappingId" -> mappingId = reader.optString(null)
				else -> reader.skipValue()
			}
		}
		reader.endObject()
	}

	companion object {

		fun toRequestBody(json: String): RequestBody {
			return json.toRequestBody("application/json".toMediaType())
		}

		/**
		 * newBuilder copies the given client's settings into a new client and leaves the original
		 * unchanged; only redirects are turned off on the copy.
		 */
		fun prepareClient(client: OkHttpClient): OkHttpClient {
			return client
				.newBuilder()
				.followRedirects(false)
				.build()
		}
	}
}
