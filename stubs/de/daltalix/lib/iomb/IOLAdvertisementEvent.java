// Stand-in for the audience-measurement SDK (IOLAdvertisementEvent, measurement variant): an advertisement event.
package de.daltalix.lib.iomb;

public class IOLAdvertisementEvent extends IOLEvent {
    public enum IOLAdvertisementEventType { Open, Close }

    public IOLAdvertisementEvent(IOLAdvertisementEventType type) {
        super("advertisement", type.name().toLowerCase());
    }
}
