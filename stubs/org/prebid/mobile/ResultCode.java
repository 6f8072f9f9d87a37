// Stand-in for the Prebid Mobile SDK (not on Maven Central): the outcome of a demand fetch.
package org.prebid.mobile;

public enum ResultCode {
    SUCCESS,
    NO_BIDS,
    INVALID_CONFIG_ID
}
