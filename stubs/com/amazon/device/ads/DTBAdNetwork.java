// Stand-in for the Amazon APS SDK (not on Maven Central): the ad server the bids are sent to.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    GOOGLE_AD_MANAGER
}
