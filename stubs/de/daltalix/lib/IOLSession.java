// Stand-in for the audience-measurement SDK (IOLSession): a session per type that keeps the events logged while it runs.
package de.daltalix.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IOLSession {
    private static final Map<IOLSessionType, IOLSession> SESSIONS = new EnumMap<>(IOLSessionType.class);

    private String offerIdentifier;
    private boolean running;
    private final List<String> events = new ArrayList<>();

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        return SESSIONS.computeIfAbsent(type, t -> new IOLSession());
    }

    public synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug, IOLSessionPrivacySetting privacySetting) {
        this.offerIdentifier = offerIdentifier;
    }

    /** Starts measuring; needs initIOLSession first. */
    public synchronized void startSession() {
        if (offerIdentifier == null) throw new IllegalStateException("initIOLSession was not called");
        running = true;
    }

    public synchronized void terminateSession() {
        running = false;
    }

    /** Dropped unless the session runs. */
    public synchronized void logEvent(IOLEvent event) {
        if (running) events.add(event.toString());
    }

    /** The events measured so far, for tests to check. */
    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
