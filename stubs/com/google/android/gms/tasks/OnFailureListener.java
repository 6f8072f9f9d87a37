// Stand-in for Google Play services Tasks (OnFailureListener): a Task listener.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
