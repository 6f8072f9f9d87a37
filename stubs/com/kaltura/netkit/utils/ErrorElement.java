// Stand-in for the Kaltura player SDK (not on Maven Central): why loading a media entry failed.
package com.kaltura.netkit.utils;

public class ErrorElement {
    private final String message;

    public ErrorElement(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
