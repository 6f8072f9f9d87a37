// Stand-in for the audience-measurement SDK (Measurement): one measurement instance that keeps the events logged until it is deleted.
package de.daltalix.lib.iomb.measurements;

import de.daltalix.lib.iomb.IOLEvent;
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup;

import java.util.ArrayList;
import java.util.List;

public class Measurement {
    public enum Type { IOMB }

    private final List<String> events = new ArrayList<>();
    private boolean released;

    public Measurement(IOMBSetup setup) {
    }

    /** Dropped once the instance is deleted. */
    public synchronized void logEvent(IOLEvent event) {
        if (!released) events.add(event.toString());
    }

    public synchronized void release() {
        released = true;
    }

    /** The events measured so far, for tests to check. */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
