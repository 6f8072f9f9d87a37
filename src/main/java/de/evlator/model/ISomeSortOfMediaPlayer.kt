package de.evlator.model

/**
 * Small helper interface for different types of media players.
 * This simplifies handling in the layouts and allows a simpler management of
 * the media player classes in the implementations.
 */
interface ISomeSortOfMediaPlayer
{
	/**
	 * Called when the activity hosting this player goes into the background.
	 */
	fun onBackground()

	/**
	 * Called when the activity hosting this player goes into the foreground.
	 */
	fun onTop()

	/**
	 * Called when the play button controlling this player has been clicked.
	 */
	fun onPlayPauseClicked()

	/**
	 * Called when the skip/next button controlling this player has been clicked.
	 */
	fun onSkipContentRequested()
}
