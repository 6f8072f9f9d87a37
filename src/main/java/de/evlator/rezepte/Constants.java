package de.evlator.rezepte;

public final class Constants {
	private Constants() {
	}

	/**
	 * Navigation id of entries that have no view id of their own but a content id, like the
	 * external content pages (WebViewFragment selects them with -1 and the content id).
	 */
	public static final int MENU_MAIN_ID = -1;
}
