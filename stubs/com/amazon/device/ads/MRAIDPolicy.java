// Stand-in for the Amazon APS SDK (not on Maven Central): how rich-media creatives are handled.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
