// Stand-in for the Kaltura player SDK (not on Maven Central): a player for entries of the video platform.
package com.kaltura.tvplayer;

import android.content.Context;

public class KalturaOvpPlayer extends KalturaPlayer {
    private KalturaOvpPlayer(Context context, PlayerInitOptions options) {
        super(context, options);
    }

    public static KalturaOvpPlayer create(Context context, PlayerInitOptions options) {
        return new KalturaOvpPlayer(context, options);
    }
}
