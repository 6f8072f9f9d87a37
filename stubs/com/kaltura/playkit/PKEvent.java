// Stand-in for the Kaltura player SDK (not on Maven Central): an event of the player.
package com.kaltura.playkit;

public interface PKEvent {
    Enum<?> eventType();

    interface Listener<E extends PKEvent> {
        void onEvent(E event);
    }
}
