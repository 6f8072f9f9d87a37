// Stand-in for the Google Mobile Ads SDK (not on Maven Central): a loaded native ad and its assets.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.ResponseInfo;

import java.util.List;

/**
 * Unlike the SDK's abstract NativeAd, this stub is a concrete class whose getters return the
 * values passed to its constructor.
 */
public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final List<Image> images;
    private final Image icon;
    private final AdChoicesInfo adChoicesInfo;
    private final ResponseInfo responseInfo;
    protected NativeAd(String headline, String body, String callToAction, List<Image> images, Image icon,
                       AdChoicesInfo adChoicesInfo, ResponseInfo responseInfo) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.images = images;
        this.icon = icon;
        this.adChoicesInfo = adChoicesInfo;
        this.responseInfo = responseInfo;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return images;
    }

    public Image getIcon() {
        return icon;
    }

    public AdChoicesInfo getAdChoicesInfo() {
        return adChoicesInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** The placeholder holds no resources to free. */
    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /**
     * The SDK's Image also declares getScale(), which this stub lacks.
     */
    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        protected Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public static class AdChoicesInfo {
        private final List<Image> images;

        protected AdChoicesInfo(List<Image> images) {
            this.images = images;
        }

        public List<Image> getImages() {
            return images;
        }
    }
}
