// Stand-in for the Kaltura player SDK (not on Maven Central): access to a running ad, given by an ads plugin.
package com.kaltura.playkit.ads;

public interface AdController {
    boolean isAdDisplayed();

    long getAdCurrentPosition();

    long getAdDuration();
}
