// Stand-in for the consentmanager SDK (not on Maven Central): the button the user pressed in its consent layer.
package net.consentmanager.sdk.consentlayer.model.valueObjects

enum class CmpButtonEvent {
    AcceptAll,
    RejectAll,
    Save,
    Close,
}
