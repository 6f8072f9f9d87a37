package de.evlator.model

import de.evlator.data.MagazineInfo

/**
 * Listener interface for clicks on magazine (or teaser banners).
 */
interface IOnMagazineClickListener
{
	/**
	 * Fired when a magazine/banner has been clicked.
	 * @param magazine Magazine with all details.
	 */
	fun onMagazineClicked(magazine: MagazineInfo)
	{
	}

	/**
	 * Fired when a magazine/banner has been clicked.
	 * @param magazineId Magazine id as a string.
	 */
	fun onMagazineClicked(magazineId: String)
	{
	}
}
