package de.evlator.httpx

/**
 * HTTP client error code.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class HttpClientErrorCode
