package de.evlator.ads;

/**
 * Build constants of the ads module. DEBUG is a literal, so AdsFactory can fold it into a const val.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
