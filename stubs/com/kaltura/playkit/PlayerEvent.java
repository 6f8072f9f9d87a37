// Stand-in for the Kaltura player SDK (not on Maven Central): the player's events.
package com.kaltura.playkit;

public class PlayerEvent implements PKEvent {
    public static final Class<StateChanged> stateChanged = StateChanged.class;
    public static final Class<Error> error = Error.class;
    public static final Type loadedMetadata = Type.LOADED_METADATA;
    public static final Type play = Type.PLAY;
    public static final Type playing = Type.PLAYING;
    public static final Type pause = Type.PAUSE;
    public static final Type stopped = Type.STOPPED;
    public static final Type ended = Type.ENDED;

    public final Type type;

    public PlayerEvent(Type type) {
        this.type = type;
    }

    @Override
    public Enum<?> eventType() {
        return type;
    }

    /**
     * Holds eight event types, while the library's Type enum lists many more, so other player
     * events have no constant in this stub.
     */
    public enum Type {
        STATE_CHANGED,
        ERROR,
        LOADED_METADATA,
        PLAY,
        PLAYING,
        PAUSE,
        STOPPED,
        ENDED
    }

    public static class StateChanged extends PlayerEvent {
        public final PlayerState newState;
        public final PlayerState oldState;

        public StateChanged(PlayerState newState, PlayerState oldState) {
            super(Type.STATE_CHANGED);
            this.newState = newState;
            this.oldState = oldState;
        }
    }

    public static class Error extends PlayerEvent {
        public final PKError error;

        public Error(PKError error) {
            super(Type.ERROR);
            this.error = error;
        }
    }
}
