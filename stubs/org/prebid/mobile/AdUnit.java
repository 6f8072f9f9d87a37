// Stand-in for the Prebid Mobile SDK (not on Maven Central): an ad unit whose demand is fetched. No bidder is connected, so no bid is ever added.
package org.prebid.mobile;

import android.os.Handler;
import android.os.Looper;

public abstract class AdUnit {
    private final String configId;

    protected AdUnit(String configId) {
        this.configId = configId;
    }

    /** Answered on the main looper; the ad server request is left without bid keys. */
    public void fetchDemand(Object adObject, OnCompleteListener listener) {
        ResultCode code = configId == null || configId.isEmpty() ? ResultCode.INVALID_CONFIG_ID : ResultCode.NO_BIDS;
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(code));
    }
}
