package de.evlator.model

/**
 * Listener interface for changes to global system volume.
 */
interface ISystemVolumeChangedListener
{
	// Fired when the global system volume changes, with the new volume ratio.
	fun onVolumeChanged(newVolumeRatio: Float)

	/**
	 * Fired when the global mute-state changes.
	 *
	 * @param isMuted `true` for muted, `false` otherwise
	 */
	fun onMuteChanged(isMuted: Boolean)
}
