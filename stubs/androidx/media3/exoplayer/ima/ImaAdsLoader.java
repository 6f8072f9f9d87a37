// Stand-in for media3's IMA extension (media3-exoplayer-ima is not on Maven Central): plays one placeholder pre-roll ad over the player view.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.gms.ads.PlaceholderAd;

import java.io.IOException;

/**
 * On start the ad is LOADED and STARTED at once; after {@link #AD_DURATION_MS} it is COMPLETED and the
 * content (with no ads left) is released to the player.
 */
public final class ImaAdsLoader implements AdsLoader {
    static final long AD_DURATION_MS = 10_000L;
    private static final long TICK_MS = 250L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdEvent.AdEventListener adEventListener;
    private Player player;
    private TextView adView;
    private EventListener eventListener;
    private Object adsId;
    private long played;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            played += TICK_MS;
            if (played >= AD_DURATION_MS) {
                finishAd();
            } else {
                send(AdEvent.AdEventType.AD_PROGRESS);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    private ImaAdsLoader(Builder builder) {
        adEventListener = builder.adEventListener;
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId, AdViewProvider adViewProvider, EventListener eventListener) {
        this.eventListener = eventListener;
        this.adsId = adsId;
        played = 0;
        handler.post(() -> {
            ViewGroup overlay = adViewProvider.getAdViewGroup();
            if (overlay != null) {
                adView = PlaceholderAd.create(overlay.getContext());
                overlay.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            send(AdEvent.AdEventType.LOADED);
            send(AdEvent.AdEventType.STARTED);
            handler.postDelayed(tick, TICK_MS);
        });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        handler.removeCallbacksAndMessages(null);
        removeAdView();
        this.eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        removeAdView();
        player = null;
        eventListener = null;
    }

    /** The ad is over: the overlay goes and, unless the app released the loader, the content is handed to the player. */
    private void finishAd() {
        removeAdView();
        send(AdEvent.AdEventType.COMPLETED);
        send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        if (eventListener != null) eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    private void removeAdView() {
        if (adView != null && adView.getParent() instanceof ViewGroup) ((ViewGroup) adView.getParent()).removeView(adView);
        adView = null;
    }

    private void send(AdEvent.AdEventType type) {
        if (adEventListener != null) adEventListener.onAdEvent(() -> type);
    }

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;

        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener listener) {
            adEventListener = listener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }
}
