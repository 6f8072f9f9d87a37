package de.evlator.rezepte

/**
 * Marker Interface.
 */
interface IHiddenActivity
