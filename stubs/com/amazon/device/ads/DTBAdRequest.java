// Stand-in for the Amazon APS SDK (not on Maven Central): a bid request. No bidder is connected, so every request ends without a bid.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public final class DTBAdRequest {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    /** Answered on the main looper: without a registered app key, or with no bid for the slots. */
    public void loadAd(DTBAdCallback callback) {
        handler.post(() -> {
            if (!AdRegistration.isInitialized()) callback.onFailure(new AdError("APS is not registered: no app key"));
            else if (sizes.length == 0) callback.onFailure(new AdError("No slot in the request"));
            else callback.onFailure(new AdError("No bid for slot " + sizes[0].getSlotUUID()));
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
