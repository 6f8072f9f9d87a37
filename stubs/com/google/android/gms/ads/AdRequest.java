// Stand-in for the Google Mobile Ads SDK (not on Maven Central): one ad request with its custom targeting.
package com.google.android.gms.ads;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdRequest {
    private final Map<String, List<String>> customTargeting;

    protected AdRequest(Map<String, List<String>> customTargeting) {
        this.customTargeting = new LinkedHashMap<>(customTargeting);
    }
}
