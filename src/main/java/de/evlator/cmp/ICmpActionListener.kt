/*
 * Callbacks CMPWrapper fans out for dialog link clicks and tracking events.
 */
package de.evlator.cmp

interface ICmpActionListener {
    fun onCmpShowPrivacyClicked()
    fun onCmpShowSubscriptionClicked()
    fun onCmpShowSubscriptionFaqClicked()

    fun onCmpTrackEvent(event: String, action: String, label: String)
}
