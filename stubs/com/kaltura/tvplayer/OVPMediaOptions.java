// Stand-in for the Kaltura player SDK (not on Maven Central): an entry of the video platform to load.
package com.kaltura.tvplayer;

public class OVPMediaOptions extends MediaOptions {
    private final String entryId;

    public OVPMediaOptions(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }
}
