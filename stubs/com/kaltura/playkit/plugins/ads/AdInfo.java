// Stand-in for the Kaltura player SDK (not on Maven Central): what the ads plugin tells about an ad.
package com.kaltura.playkit.plugins.ads;

public class AdInfo {
    private final String adContentType;
    private final int adIndexInPod;
    private final int totalAdsInPod;

    public AdInfo(String adContentType, int adIndexInPod, int totalAdsInPod) {
        this.adContentType = adContentType;
        this.adIndexInPod = adIndexInPod;
        this.totalAdsInPod = totalAdsInPod;
    }

    public String getAdContentType() {
        return adContentType;
    }

    public int getAdIndexInPod() {
        return adIndexInPod;
    }

    public int getTotalAdsInPod() {
        return totalAdsInPod;
    }
}
