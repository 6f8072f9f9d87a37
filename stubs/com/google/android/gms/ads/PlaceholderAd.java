// Stand-in for the Google Mobile Ads SDK (not on Maven Central): the creative every request is filled with.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A plain placeholder creative: one solid shape with the word "Ad". */
public final class PlaceholderAd {
    public static final int COLOR = Color.rgb(0x4A, 0x6F, 0xA5);

    private PlaceholderAd() {
    }

    public static TextView create(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(COLOR);
        return view;
    }
}
