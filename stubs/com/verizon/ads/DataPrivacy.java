// Stand-in for the Verizon ads SDK (not on Maven Central): the privacy settings handed to its mediation adapter.
package com.verizon.ads;

public final class DataPrivacy {
    private final boolean locationUserAuthorized;
    private final boolean coppaApplies;
    private final boolean gdprScope;
    private final String gdprConsent;

    private DataPrivacy(Builder b) {
        locationUserAuthorized = b.locationUserAuthorized;
        coppaApplies = b.coppaApplies;
        gdprScope = b.gdprScope;
        gdprConsent = b.gdprConsent;
    }

    @Override
    public String toString() {
        return "location=" + locationUserAuthorized + ", coppa=" + coppaApplies + ", gdpr=" + gdprScope + ", consent=" + gdprConsent;
    }

    public static final class Builder {
        private boolean locationUserAuthorized;
        private boolean coppaApplies;
        private boolean gdprScope;
        private String gdprConsent;

        public Builder setLocationUserAuthorized(boolean value) {
            locationUserAuthorized = value;
            return this;
        }

        public Builder setCoppaApplies(boolean value) {
            coppaApplies = value;
            return this;
        }

        public Builder setGdprScope(boolean value) {
            gdprScope = value;
            return this;
        }

        public Builder setGdprConsent(String value) {
            gdprConsent = value;
            return this;
        }

        public DataPrivacy build() {
            return new DataPrivacy(this);
        }
    }
}
