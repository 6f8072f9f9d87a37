// Stand-in for the Prebid Mobile SDK (not on Maven Central): the answer to a demand fetch.
package org.prebid.mobile;

public interface OnCompleteListener {
    void onComplete(ResultCode resultCode);
}
