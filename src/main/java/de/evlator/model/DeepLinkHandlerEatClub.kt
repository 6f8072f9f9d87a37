/*
 * Binds the deep-link handler to CoreActivity for a running app and SplashActivity for a fresh
 * start.
 */
package de.evlator.model

import de.evlator.rezepte.CoreActivity
import de.evlator.rezepte.SplashActivity

class DeepLinkHandlerEatClub : DeepLinkHandler() {

    override val coreActivityClass: Class<*>
        get() = CoreActivity::class.java

    override val startActivityClass: Class<*>
        get() = SplashActivity::class.java

}
