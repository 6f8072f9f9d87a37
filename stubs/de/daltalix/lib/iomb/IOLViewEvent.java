// Stand-in for the audience-measurement SDK (IOLViewEvent, measurement variant): a view event with its category and comment.
package de.daltalix.lib.iomb;

public class IOLViewEvent extends IOLEvent {
    public enum IOLViewEventType { Appeared, Refreshed }

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        super("view", type.name().toLowerCase() + " " + category + (comment == null ? "" : " " + comment));
    }
}
