/*
 * Supplies CoreActivity as the core activity class to AbstractSplashActivity.
 */
package de.evlator.rezepte

class SplashActivity : AbstractSplashActivity() {

    override fun getCoreActivityClass(): Class<*> {
        return CoreActivity::class.java
    }
}
