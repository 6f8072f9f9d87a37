// Stand-in for the Kaltura player SDK (not on Maven Central): how a player is set up.
package com.kaltura.tvplayer;

public class PlayerInitOptions {
    final Integer partnerId;

    public PlayerInitOptions(Integer partnerId) {
        this.partnerId = partnerId;
    }
}
