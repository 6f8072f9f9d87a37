/*
 * Declares an empty final class with no members of its own.
 */
package de.evlator.data;

public final class Ingredient$$ExternalSyntheticBackport0
{
}
