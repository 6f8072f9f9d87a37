// Stand-in for the Google Mobile Ads SDK (not on Maven Central): the state of the mediation adapters after start-up.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
