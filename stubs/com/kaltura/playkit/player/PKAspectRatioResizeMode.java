// Stand-in for the Kaltura player SDK (not on Maven Central): how the video fills its surface.
package com.kaltura.playkit.player;

public enum PKAspectRatioResizeMode {
    fit,
    fill,
    zoom
}
