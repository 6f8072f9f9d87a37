// Stand-in for the audience-measurement SDK (IOLLoginEvent, measurement variant): a login event.
package de.daltalix.lib.iomb;

public class IOLLoginEvent extends IOLEvent {
    public enum IOLLoginEventType { Succeeded, Failed, Logout }

    public IOLLoginEvent(IOLLoginEventType type) {
        super("login", type.name().toLowerCase());
    }
}
