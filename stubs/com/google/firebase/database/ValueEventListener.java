// Stand-in for Firebase Realtime Database (ValueEventListener): told the value at a path, then every change of it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
