// Stand-in for the Kaltura player SDK (not on Maven Central): the events of its ads plugin (no ads plugin runs with the stand-in player).
package com.kaltura.playkit.plugins.ads;

import com.kaltura.playkit.PKError;
import com.kaltura.playkit.PKEvent;

public class AdEvent implements PKEvent {
    public static final Class<AdWaterFalling> adWaterFalling = AdWaterFalling.class;
    public static final Class<AdWaterFallingFailed> adWaterFallingFailed = AdWaterFallingFailed.class;
    public static final Class<Error> error = Error.class;
    public static final Class<AdStartedEvent> started = AdStartedEvent.class;
    public static final Class<AdPlaybackInfoUpdated> adPlaybackInfoUpdated = AdPlaybackInfoUpdated.class;
    public static final Class<AdRequestedEvent> adRequested = AdRequestedEvent.class;
    public static final Class<AdPlayHeadEvent> playHeadChanged = AdPlayHeadEvent.class;
    public static final Class<AdLoadedEvent> loaded = AdLoadedEvent.class;
    public static final Class<AdClickedEvent> adClickedEvent = AdClickedEvent.class;
    public static final Type adBreakFetchError = Type.AD_BREAK_FETCH_ERROR;
    public static final Type contentResumeRequested = Type.CONTENT_RESUME_REQUESTED;
    public static final Type contentPauseRequested = Type.CONTENT_PAUSE_REQUESTED;
    public static final Type adBufferStart = Type.AD_BUFFER_START;
    public static final Type adBufferEnd = Type.AD_BUFFER_END;
    public static final Type skippableStateChanged = Type.SKIPPABLE_STATE_CHANGED;
    public static final Type adBreakStarted = Type.AD_BREAK_STARTED;
    public static final Type adBreakEnded = Type.AD_BREAK_ENDED;
    public static final Type cuepointsChanged = Type.CUEPOINTS_CHANGED;
    public static final Type resumed = Type.RESUMED;
    public static final Type paused = Type.PAUSED;
    public static final Type skipped = Type.SKIPPED;
    public static final Type completed = Type.COMPLETED;
    public static final Type allAdsCompleted = Type.ALL_ADS_COMPLETED;
    public static final Type firstQuartile = Type.FIRST_QUARTILE;
    public static final Type midpoint = Type.MIDPOINT;
    public static final Type thirdQuartile = Type.THIRD_QUARTILE;

    public final Type type;

    public AdEvent(Type type) {
        this.type = type;
    }

    @Override
    public Type eventType() {
        return type;
    }

    public enum Type {
        AD_WATERFALLING, AD_WATERFALLING_FAILED, ERROR, STARTED, AD_PLAYBACK_INFO_UPDATED, AD_REQUESTED,
        PLAY_HEAD_CHANGED, LOADED, AD_CLICKED, AD_BREAK_FETCH_ERROR, CONTENT_RESUME_REQUESTED,
        CONTENT_PAUSE_REQUESTED, AD_BUFFER_START, AD_BUFFER_END, SKIPPABLE_STATE_CHANGED, AD_BREAK_STARTED,
        AD_BREAK_ENDED, CUEPOINTS_CHANGED, RESUMED, PAUSED, SKIPPED, COMPLETED, ALL_ADS_COMPLETED,
        FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE
    }

    public static class AdWaterFalling extends AdEvent {
        public final Object adBreakConfig;

        public AdWaterFalling(Object adBreakConfig) {
            super(Type.AD_WATERFALLING);
            this.adBreakConfig = adBreakConfig;
        }
    }

    public static class AdWaterFallingFailed extends AdEvent {
        public final Object adBreakConfig;

        public AdWaterFallingFailed(Object adBreakConfig) {
            super(Type.AD_WATERFALLING_FAILED);
            this.adBreakConfig = adBreakConfig;
        }
    }

    public static class Error extends AdEvent {
        public final PKError error;

        public Error(PKError error) {
            super(Type.ERROR);
            this.error = error;
        }
    }

    public static class AdStartedEvent extends AdEvent {
        public final AdInfo adInfo;

        public AdStartedEvent(AdInfo adInfo) {
            super(Type.STARTED);
            this.adInfo = adInfo;
        }
    }

    public static class AdLoadedEvent extends AdEvent {
        public final AdInfo adInfo;

        public AdLoadedEvent(AdInfo adInfo) {
            super(Type.LOADED);
            this.adInfo = adInfo;
        }
    }

    public static class AdPlaybackInfoUpdated extends AdEvent {
        public final int width;
        public final int height;
        public final int bitrate;

        public AdPlaybackInfoUpdated(int width, int height, int bitrate) {
            super(Type.AD_PLAYBACK_INFO_UPDATED);
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }
    }

    public static class AdRequestedEvent extends AdEvent {
        public final String adTagUrl;

        public AdRequestedEvent(String adTagUrl) {
            super(Type.AD_REQUESTED);
            this.adTagUrl = adTagUrl;
        }
    }

    public static class AdPlayHeadEvent extends AdEvent {
        public final long adPlayHead;

        public AdPlayHeadEvent(long adPlayHead) {
            super(Type.PLAY_HEAD_CHANGED);
            this.adPlayHead = adPlayHead;
        }
    }

    public static class AdClickedEvent extends AdEvent {
        public final String clickThruUrl;

        public AdClickedEvent(String clickThruUrl) {
            super(Type.AD_CLICKED);
            this.clickThruUrl = clickThruUrl;
        }
    }
}
