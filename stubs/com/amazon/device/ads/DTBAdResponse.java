// Stand-in for the Amazon APS SDK (not on Maven Central): a bid, as key-value targeting for the ad server.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public final class DTBAdResponse {
    private final Map<String, List<String>> targeting;

    DTBAdResponse(Map<String, List<String>> targeting) {
        this.targeting = targeting;
    }

    Map<String, List<String>> getTargeting() {
        return targeting;
    }
}
