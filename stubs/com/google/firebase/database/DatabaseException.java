// Stand-in for Firebase Realtime Database (DatabaseException): a value that cannot be written.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
