// Stand-in for the consentmanager SDK (not on Maven Central): which consent configuration the app uses.
package net.consentmanager.sdk.consentlayer.model

object CmpConfig {
    internal var id: String = ""
    internal var domain: String = ""
    internal var appName: String = ""
    internal var language: String = ""

    fun setId(id: String) {
        this.id = id
    }

    fun setDomain(domain: String) {
        this.domain = domain
    }

    fun setAppName(appName: String) {
        this.appName = appName
    }

    fun setLanguage(language: String) {
        this.language = language
    }
}
