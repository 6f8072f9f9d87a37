// Stand-in for the Prebid Mobile SDK (not on Maven Central): the header-bidding server.
package org.prebid.mobile;

public final class Host {
    public static final Host RUBICON = new Host("rubicon");

    private final String name;

    private Host(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
