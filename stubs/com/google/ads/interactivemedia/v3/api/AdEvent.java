// Stand-in for the IMA SDK's ad event (its own dependencies are not on Maven Central).
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    enum AdEventType {
        LOADED,
        STARTED,
        AD_PROGRESS,
        PAUSED,
        RESUMED,
        SKIPPED,
        COMPLETED,
        ALL_ADS_COMPLETED
    }
}
