// Stand-in for the Kaltura player SDK (not on Maven Central): a loaded media entry.
package com.kaltura.playkit;

public class PKMediaEntry {
    private final String id;
    private final long duration;

    public PKMediaEntry(String id, long duration) {
        this.id = id;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }
}
