// Stand-in for Firebase Authentication (FirebaseUser): one in-memory e-mail/password account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    final String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> sendEmailVerification() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (auth) {
            if (auth.accounts.get(FirebaseAuth.key(email)) != this) {
                source.setException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "The user account does not exist."));
            } else {
                auth.recordMail("verification " + email);
                source.setResult(null);
            }
        }
        return source.getTask();
    }

    /**
     * Never fails with FirebaseAuthRecentLoginRequiredException here, although the real service
     * demands a recent sign-in for this change.
     */
    public Task<Void> updateEmail(String newEmail) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (auth) {
            FirebaseUser holder = FirebaseAuth.isEmail(newEmail) ? auth.accounts.get(FirebaseAuth.key(newEmail)) : null;
            if (auth.accounts.get(FirebaseAuth.key(email)) != this) {
                source.setException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "The user account does not exist."));
            } else if (!FirebaseAuth.isEmail(newEmail)) {
                source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            } else if (holder != null && holder != this) {
                source.setException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
            } else {
                auth.accounts.remove(FirebaseAuth.key(email));
                email = newEmail;
                auth.accounts.put(FirebaseAuth.key(email), this);
                source.setResult(null);
            }
        }
        return source.getTask();
    }

    /** Deletes the account; when it is the signed-in one, the user is signed out. */
    public Task<Void> delete() {
        // The real service's recent sign-in rule for deleting an account is not applied in this
        // stub either.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (auth) {
            if (auth.accounts.get(FirebaseAuth.key(email)) != this) {
                source.setException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "The user account does not exist."));
            } else {
                auth.accounts.remove(FirebaseAuth.key(email));
                if (auth.getCurrentUser() == this) auth.setCurrentUser(null);
                source.setResult(null);
            }
        }
        return source.getTask();
    }
}
