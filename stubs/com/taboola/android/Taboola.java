// Stand-in for the Taboola SDK (not on Maven Central): its start-up; the app fetches recommendations itself.
package com.taboola.android;

public final class Taboola {
    private static int logLevel;
    private static TBLPublisherInfo publisherInfo;

    private Taboola() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void init(TBLPublisherInfo info) {
        if (info == null || info.getPublisherName() == null || info.getPublisherName().isEmpty())
            throw new IllegalArgumentException("publisher name is required");
        publisherInfo = info;
    }
}
