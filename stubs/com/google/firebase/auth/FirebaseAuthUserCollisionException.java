// Stand-in for Firebase Authentication (FirebaseAuthUserCollisionException): an e-mail address already taken by another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
