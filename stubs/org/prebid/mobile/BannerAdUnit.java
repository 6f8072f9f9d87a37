// Stand-in for the Prebid Mobile SDK (not on Maven Central): a banner ad unit.
package org.prebid.mobile;

public class BannerAdUnit extends AdUnit {
    private final int width;
    private final int height;

    public BannerAdUnit(String configId, int width, int height) {
        super(configId);
        this.width = width;
        this.height = height;
    }
}
