// Stand-in for the Amazon APS SDK (not on Maven Central): why a bid request failed.
package com.amazon.device.ads;

public final class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
