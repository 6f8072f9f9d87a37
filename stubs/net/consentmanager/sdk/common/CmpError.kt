// Stand-in for the consentmanager SDK (not on Maven Central): the kinds of error it reports.
package net.consentmanager.sdk.common

enum class CmpError {
    ConsentLayerError,
}
