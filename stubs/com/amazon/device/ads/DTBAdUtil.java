// Stand-in for the Amazon APS SDK (not on Maven Central): passes a bid on to the ad server's request.
package com.amazon.device.ads;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.List;
import java.util.Map;

public final class DTBAdUtil {
    private DTBAdUtil() {
    }

    public static void loadDTBParams(AdManagerAdRequest.Builder builder, DTBAdResponse response) {
        for (Map.Entry<String, List<String>> e : response.getTargeting().entrySet()) builder.addCustomTargeting(e.getKey(), e.getValue());
    }
}
