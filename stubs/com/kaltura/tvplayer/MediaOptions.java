// Stand-in for the Kaltura player SDK (not on Maven Central): what to load.
package com.kaltura.tvplayer;

public class MediaOptions {
}
