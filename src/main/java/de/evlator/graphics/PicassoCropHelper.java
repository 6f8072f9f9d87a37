/*
 * Sizes a Picasso request to a centre-cropped box as wide as the screen's shorter side, with a
 * 1.62 width-to-height ratio, never enlarging the image.
 */
package de.evlator.graphics;

import android.content.Context;
import android.util.DisplayMetrics;

import com.squareup.picasso.RequestCreator;

public class PicassoCropHelper
{
    static public RequestCreator crop(Context context, RequestCreator creator)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For a 1080×1920 screen the box is 1080×667, since 1080/1.62 = 666.67 rounds up.
        final int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        return creator
                .resize(minSize, Math.round(minSize / 1.62f))
                .onlyScaleDown()
                .centerCrop();
    }
}
