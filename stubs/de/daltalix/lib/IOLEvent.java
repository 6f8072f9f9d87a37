// Stand-in for the audience-measurement SDK (IOLEvent): a measured event, kept as its type and state.
package de.daltalix.lib;

public abstract class IOLEvent {
    private final String identifier;
    private final String state;

    protected IOLEvent(String identifier, String state) {
        this.identifier = identifier;
        this.state = state;
    }

    @Override
    public String toString() {
        return identifier + "." + state;
    }
}
