// Stand-in for Firebase Authentication (FirebaseAuth): e-mail/password accounts kept in memory, with the real service's failures.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    /**
     * Accounts, the signed-in user and sent mails live only in this process's memory, while the
     * real service keeps accounts on its servers and the signed-in user across app restarts.
     */
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Accounts by lower-case e-mail address. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final List<String> sentMails = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener hears the current state once at once, then every sign-in and sign-out. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        // This stub has no removeAuthStateListener, so a registered listener keeps hearing every
        // change.
        listeners.add(listener);
        post(() -> listener.onAuthStateChanged(this));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (!isEmail(email)) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        } else if (accounts.containsKey(key(email))) {
            source.setException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        } else {
            // The password is not checked for strength here, unlike the real service, which fails
            // passwords shorter than six characters with FirebaseAuthWeakPasswordException.
            FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, password);
            accounts.put(key(email), user);
            setCurrentUser(user);
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        FirebaseUser user = email == null ? null : accounts.get(key(email));
        if (!isEmail(email)) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        } else if (user == null) {
            source.setException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        } else if (!user.password.equals(password)) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        } else {
            setCurrentUser(user);
            source.setResult(new AuthResult(user));
        }
        return source.getTask();
    }

    public synchronized void signOut() {
        setCurrentUser(null);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!isEmail(email)) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        } else if (!accounts.containsKey(key(email))) {
            source.setException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        } else {
            sentMails.add("password-reset " + email);
            source.setResult(null);
        }
        return source.getTask();
    }

    /** The mails this service has sent ("verification <address>", "password-reset <address>"), for tests to check. */
    public synchronized List<String> getSentMails() {
        return new ArrayList<>(sentMails);
    }

    synchronized void recordMail(String mail) {
        sentMails.add(mail);
    }

    synchronized void setCurrentUser(FirebaseUser user) {
        if (user == currentUser) return;
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            post(() -> listener.onAuthStateChanged(this));
        }
    }

    static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
