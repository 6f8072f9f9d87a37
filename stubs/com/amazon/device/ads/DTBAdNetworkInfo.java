// Stand-in for the Amazon APS SDK (not on Maven Central): the ad server the bids are sent to.
package com.amazon.device.ads;

public final class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }
}
