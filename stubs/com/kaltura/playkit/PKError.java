// Stand-in for the Kaltura player SDK (not on Maven Central): a player error.
package com.kaltura.playkit;

public class PKError {
    public final Enum<?> errorType;
    public final String message;

    public PKError(Enum<?> errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    @Override
    public String toString() {
        return errorType + ": " + message;
    }
}
