package de.evlator.httpx

import android.net.Uri
import java.net.MalformedURLException
import java.net.URI
import java.net.URL

@Throws(MalformedURLException::class)
fun toURL(url: String): URL = URL(url)

/**
 * Resolves [relative] against [base] like a link in a page: "img/" against
 * "http://host/api/appdata" gives "http://host/api/img/", "/img/" gives "http://host/img/", and an
 * absolute URL stays as it is.
 */
@Throws(MalformedURLException::class)
fun join(base: URL, relative: String): URL = URL(base, relative)

/**
 * Resolves [relative] against [base] (see [join]).
 */
fun uriJoin(base: String, relative: String): Uri = Uri.parse(URI(base).resolve(relative).toString())
