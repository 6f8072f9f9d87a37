// Stand-in for the Kaltura player SDK (not on Maven Central): the player's states.
package com.kaltura.playkit;

public enum PlayerState {
    IDLE,
    LOADING,
    READY,
    BUFFERING
}
