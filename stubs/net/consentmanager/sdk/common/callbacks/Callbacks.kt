// Stand-in for the consentmanager SDK (not on Maven Central): its callback interfaces.
package net.consentmanager.sdk.common.callbacks

import net.consentmanager.sdk.common.CmpError
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent

interface OnOpenCallback {
    fun onConsentLayerOpened()
}

interface OnCloseCallback {
    fun onConsentLayerClosed()
}

interface OnNotOpenedCallback {
    fun onConsentLayerNotOpened()
}

interface OnErrorCallback {
    fun onErrorOccurred(type: CmpError, message: String)
}

interface OnButtonClickedCallback {
    fun onButtonClicked(event: CmpButtonEvent)
}

interface OnConsentReceivedCallback {
    fun onConsentReceived()
}

interface OnCheckIsConsentRequired {
    fun isConsentRequired(isConsentRequired: Boolean)
}

interface CmpImportCallback {
    fun onImportResult(success: Boolean, message: String)
}

interface CmpLayerAppEventListenerInterface {
    fun onOpenRequest()
    fun onCloseRequest()
    fun onError(error: CmpError, message: String)
}
