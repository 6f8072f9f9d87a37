package de.evlator.httpx

/**
 * Switches for behaviour still on trial.
 */
object HttpClientExperiments {
	/**
	 * With non-fatal reports on ([HttpClient.setCrashlyticsNonFatalReports]), also report network
	 * failures (I/O errors), not only unexpected ones.
	 */
	@JvmStatic
	var extendedCrashlyticsNonFatalReports: Boolean = false
}
