// Stand-in for the Prebid Mobile SDK (not on Maven Central): its global settings.
package org.prebid.mobile;

import android.content.Context;

public final class PrebidMobile {
    private static Host host;
    private static String accountId;
    private static boolean pbsDebug;
    private static Context applicationContext;

    private PrebidMobile() {
    }

    public static void setPrebidServerHost(Host value) {
        host = value;
    }

    public static void setPrebidServerAccountId(String value) {
        accountId = value;
    }

    public static void setPbsDebug(boolean value) {
        pbsDebug = value;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    /** Ready once it has a context, a server and an account. */
    public static boolean isSdkInitialized() {
        return applicationContext != null && host != null && accountId != null && !accountId.isEmpty();
    }
}
