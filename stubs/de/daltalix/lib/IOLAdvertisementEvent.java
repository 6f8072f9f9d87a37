// Stand-in for the audience-measurement SDK (IOLAdvertisementEvent): an advertisement event.
package de.daltalix.lib;

public class IOLAdvertisementEvent extends IOLEvent {
    public enum IOLAdvertisementEventType { Open, Close }

    public IOLAdvertisementEvent(IOLAdvertisementEventType type) {
        super("advertisement", type.name().toLowerCase());
    }
}
