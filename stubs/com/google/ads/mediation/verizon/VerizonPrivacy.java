// Stand-in for the Verizon mediation adapter of Google Mobile Ads (not on Maven Central): keeps the privacy settings for its requests.
package com.google.ads.mediation.verizon;

import com.verizon.ads.DataPrivacy;

public final class VerizonPrivacy {
    private static final VerizonPrivacy INSTANCE = new VerizonPrivacy();
    private DataPrivacy dataPrivacy;

    private VerizonPrivacy() {
    }

    public static VerizonPrivacy getInstance() {
        return INSTANCE;
    }

    public void setDataPrivacy(DataPrivacy privacy) {
        dataPrivacy = privacy;
    }
}
