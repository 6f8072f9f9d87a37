/*
 * Declares one callback, onAdDataLoaded, with no arguments and no result.
 */
package de.evlator.ads

interface IAdDataLoadListener {
    fun onAdDataLoaded()
}
