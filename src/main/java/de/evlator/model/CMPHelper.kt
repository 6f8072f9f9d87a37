/*
 * Gives this package a concrete subclass of AbstractCmpHelper, adding nothing.
 */
package de.evlator.model

import de.evlator.cmp.AbstractCmpHelper

class CMPHelper: AbstractCmpHelper()
