// Stand-in for Google Play services Tasks (OnCanceledListener): a Task listener.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
