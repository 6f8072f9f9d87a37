// Stand-in for Google Play services Tasks (OnSuccessListener): a Task listener.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
