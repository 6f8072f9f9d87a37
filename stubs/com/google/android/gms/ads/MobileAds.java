// Stand-in for the Google Mobile Ads SDK (not on Maven Central): start-up; no mediation adapters are bundled.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    private MobileAds() {
    }

    /** Start-up finishes on the main looper, as the SDK's does; the adapter map is empty. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitializationComplete(Collections::emptyMap);
        });
    }
}
