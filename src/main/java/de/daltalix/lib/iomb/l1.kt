/*
 * Declares an internal interface with no members, visible only within this module.
 */
package de.daltalix.lib.iomb

internal interface l1
