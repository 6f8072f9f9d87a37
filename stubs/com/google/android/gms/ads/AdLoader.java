// Stand-in for the Google Mobile Ads SDK (not on Maven Central): loads native ads; every valid request is filled with a placeholder ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Collections;

public final class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /** The answer comes on the main looper: a placeholder native ad, or an error for a request without ad unit. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Invalid ad request: ad unit id is required"));
                return;
            }
            NativeAd.Image image = new NativeAd.Image(new ColorDrawable(PlaceholderAd.COLOR), null) {
            };
            NativeAd ad = new NativeAd("Ad", "Placeholder ad", "More", Collections.singletonList(image), null, null,
                    new ResponseInfo(null)) {
            };
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(ad);
            // Here the impression is reported as soon as the ad is delivered, while the real SDK
            // reports it only once the ad is shown.
            if (adListener != null) adListener.onAdImpression();
        });
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are dropped in this stub, while the real builder applies them to the native
         * ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
