/*
 * Wraps Firebase email/password authentication in a single shared object that starts each account
 * operation and reports its outcome to registered listeners. Each public call launches an
 * asynchronous Firebase task and attaches completion and cancellation handlers. Those handlers
 * turn the result into a localized message from ContextProvider and pass it to a matching trigger
 * method, which fans it out to every listener. Separately, an auth-state listener keeps
 * currentUser in step with FirebaseAuth and reports each change of signed-in user through
 * onUserStateChanged.
 */
package de.evlator.model

import android.util.Patterns
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import de.lorvanix.eatclub.R
import de.evlator.rezepte.ContextProvider
import de.evlator.util.Log
import kotlin.jvm.JvmStatic

object FirebaseUserProvider {
    private const val TAG = "FirebaseUserProvider"
    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * cares about. Failure callbacks carry a ready-to-show message plus the Firebase exception
     * when one is available.
     */
    interface IFirebaseUserListener {
        fun onCreateUserSuccess(email: String) {}
        fun onCreateUserFailed(email: String, error: String, t: Throwable? = null) {}
        fun onUpdateEmailSuccess(email: String) {}
        fun onUpdateEmailFailed(email: String, error: String, t: Throwable? = null) {}
        fun onSignInSuccess(email: String) {}
        fun onSendPasswordRecoveryEmailSuccess(email: String) {}
        fun onSendPasswordRecoveryEmailFailed(email: String, error: String, t: Throwable? = null) {}
        fun onSignInFailed(email: String, error: String, t: Throwable? = null) {}
        fun onDeleteUserSuccess(email: String) {}
        fun onDeleteUserFailed(email: String?, error: String, t: Throwable? = null) {}
        fun onUserStateChanged(oldUserId: String? = null, newUserId: String? = null) {}
    }

    private val firebaseAuth: FirebaseAuth = Firebase.auth
    /**
     * Order of registration matters, because the trigger methods call listeners from the last
     * registered to the first.
     */
    private val firebaseUserListeners = mutableListOf<IFirebaseUserListener>()
    /**
     * Written only by checkNewUser, so outside code reads whatever user the auth-state listener
     * last delivered.
     */
    var currentUser: FirebaseUser? = null
        private set

    /**
     * This block must stay below the property declarations, because it reads firebaseAuth and
     * writes currentUser, which are initialized in textual order. It runs on first access to the
     * object, before any registerListener call can finish, so the initial user check reaches no
     * listeners.
     */
    init {
        checkNewUser(firebaseAuth.currentUser)
        firebaseAuth.addAuthStateListener { checkNewUser(firebaseAuth.currentUser) }
    }

    /**
     * The object's monitor guards the compare-and-swap of currentUser. Listeners are only notified
     * when the user really changes, e.g. old uid "a" and new null after signOut gives
     * onUserStateChanged("a", null).
     */
    @Synchronized
    private fun checkNewUser(newUser: FirebaseUser?) {
        // The comparison uses FirebaseUser equality. Repeated auth-state events for the same user
        // therefore produce no callback.
        if (newUser != currentUser) {
            val oldUser = currentUser
            currentUser = newUser
            logMe("AuthState changed, user = ${newUser?.email ?: "NULL"}")
            triggerOnUserStateChanged(oldUser?.uid, newUser?.uid)
        }
    }

    /**
     * Null is ignored, and a listener already in the list is not added twice, so it never receives
     * duplicate callbacks.
     */
    @JvmStatic
    fun registerListener(l: IFirebaseUserListener?) {
        l?.let {
            if (it !in firebaseUserListeners) {
                firebaseUserListeners.add(it)
            }
        }
    }

    /**
     * Removing a listener from inside one of its own callbacks is tolerated. The trigger loops
     * walk indices downward, so the removal only shifts elements that were already visited.
     */
    @JvmStatic
    fun unregisterListener(l: IFirebaseUserListener?) {
        l?.let {
            firebaseUserListeners.remove(it)
        }
    }

    @JvmStatic
    fun hasUser(): Boolean {
        return currentUser != null
    }

    /**
     * Does nothing and reports nothing if the address fails isValidEmailAddress or if no user is
     * signed in. Otherwise exactly one success or failure callback follows, whether the failure
     * comes from the task or from a synchronous throw.
     */
    @JvmStatic
    fun updateUserEmail(email: String) {
        if (isValidEmailAddress(email)) {
            try {
                currentUser?.updateEmail(email)
                    ?.addOnCompleteListener { task ->
                        logMe("updateEmail, task.success = ${task.isSuccessful}")
                        // Canceled tasks are skipped here because the canceled listener below
                        // reports them. Without this check a cancellation would be reported twice.
                        if (task.isSuccessful) {
                            triggerUpdateEmailSuccess(email)
                        } else if (!task.isCanceled) {
                            val e = task.exception
                            // Each known Firebase exception maps to its own message, and the
                            // invalid-email and already-exists messages include the requested
                            // address. Any other exception gets the generic update message.
                            val err = when (e) {
                                is FirebaseAuthInvalidCredentialsException -> ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_invalid_email, email)
                                is FirebaseAuthUserCollisionException -> ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_account_already_exists, email)
                                is FirebaseAuthRecentLoginRequiredException -> ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_login_to_old)
                                is FirebaseAuthInvalidUserException -> ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_current_account_invalid)
                                else -> ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email)
                            }
                            triggerUpdateEmailFailed(email, err, e)
                        }
                    }
                    ?.addOnCanceledListener {
                        // A cancellation has no exception, so listeners receive only the generic
                        // message and a null throwable.
                        val err = ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email)
                        triggerUpdateEmailFailed(email, err)
                    }
            } catch (e: Throwable) {
                // This mirrors the task-side mapping for exceptions thrown before a task exists.
                // Throwable types not listed here fall through without any listener being told.
                when (e) {
                    is FirebaseAuthInvalidCredentialsException -> {
                        val err = ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_invalid_email, email)
                        triggerUpdateEmailFailed(email, err, e)
                        // Invalid input
                    }
                    is FirebaseAuthUserCollisionException -> {
                        val err = ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_account_already_exists, email)
                        triggerUpdateEmailFailed(email, err, e)
                        // Account already exists
                    }
                    is FirebaseAuthInvalidUserException -> {
                        val err = ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_current_account_invalid)
                        triggerUpdateEmailFailed(email, err, e)
                        // Account disabled, or already logged into on a different device
                    }
                    is FirebaseAuthRecentLoginRequiredException -> {
                        val err = ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_login_to_old)
                        triggerUpdateEmailFailed(email, err, e)
                        // Last logged in too long ago, need to reauthenticate before critical account changes can be made
                    }
                }
            }
        }
    }

    /**
     * Makes no local email check. Firebase validates the input, and any rejection arrives through
     * onCreateUserFailed.
     */
    @JvmStatic
    fun createUserWithEmailAndPassword(email: String, password: String) {
        firebaseAuth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                logMe("CreateUserComplete, task.success = ${task.isSuccessful}")
                if (task.isSuccessful) {
                    // The verification mail is sent without waiting for its task, so success is
                    // reported even if that mail later fails.
                    task.result.user?.let {
                        // send the user a confirmation email
                        it.sendEmailVerification()
                    }
                    triggerCreateUserSuccess(email)
                } else if (!task.isCanceled) {
                    // A collision reuses the update-email "account already exists" text. Every
                    // other failure gets the generic create-user message.
                    val errorMessage = if (task.exception is FirebaseAuthUserCollisionException) {
                        ContextProvider.getAnyContext().getString(R.string.firebaseUser_error_update_email_account_already_exists, email)
                    } else {
                        ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_create_user_failed)
                    }
                    triggerCreateUserFailed(email, errorMessage, task.exception)
                }
            }
            .addOnCanceledListener {
                logMe("CreateUserCanceled")
                val err = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_create_user_failed)
                triggerCreateUserFailed(email, err)
            }
    }

    /**
     * Reports only whether sign-in succeeded. The resulting change of currentUser arrives
     * separately through the auth-state listener and onUserStateChanged.
     */
    @JvmStatic
    fun signInUserWithEmailAndPassword(email: String, password: String) {
        firebaseAuth.signInWithEmailAndPassword(email, password)
            .addOnCanceledListener {
                logMe("SignInUserCanceled")
                val err = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_signIn_user_failed)
                triggerSignInFailed(email, err)
            }
            .addOnCompleteListener { task ->
                logMe("SignInUserCompleted, task.isSuccessful = ${task.isSuccessful}")
                // As in the other operations, a canceled task is left to the canceled listener so
                // that only one failure callback fires.
                if (task.isSuccessful) {
                    triggerSignInSuccess(email)
                } else if (!task.isCanceled) {
                    val errorMessage = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_signIn_user_failed)
                    triggerSignInFailed(email, errorMessage, task.exception)
                }
            }
    }

    /**
     * Has no dedicated callback; listeners learn of the sign-out only via onUserStateChanged once
     * the auth state changes.
     */
    @JvmStatic
    fun signOut() {
        firebaseAuth.signOut()
    }

    /**
     * The address is passed straight to Firebase without isValidEmailAddress, so a malformed
     * address shows up as a failed task.
     */
    @JvmStatic
    fun requestPasswordReset(email: String) {
        firebaseAuth.sendPasswordResetEmail(email)
            .addOnCanceledListener {
                logMe("sendPasswordResetEmail")
                val err = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_password_reset_email_failed)
                triggerSendPasswordRecoveryEmailFailed(email, err)
            }
            .addOnCompleteListener { task ->
                logMe("sendPasswordResetEmail, task.isSuccessful = ${task.isSuccessful}")
                if (task.isSuccessful) {
                    triggerSendPasswordRecoveryEmailSuccess(email)
                } else if (!task.isCanceled) {
                    val errorMessage = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_password_reset_email_failed)
                    triggerSendPasswordRecoveryEmailFailed(email, errorMessage, task.exception)
                }
            }
    }

    /**
     * The email is captured before deletion so the callbacks can still name the account after the
     * user object is gone.
     */
    @JvmStatic
    fun deleteFireBaseUser() {
        // The signed-in user must have an email, because the non-null assertion throws if it is
        // absent.
        currentUser?.let { user ->
            val email = user.email!!
            // Failures from this task pass no throwable to listeners, unlike sign-in and
            // create-user failures.
            user.delete().addOnCompleteListener { task ->
                logMe("DeleteFirebaseUser, task.success = ${task.isSuccessful}")
                if (task.isSuccessful) {
                    triggerDeleteUserSuccess(email)
                } else if (!task.isCanceled) {
                    val err = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_delete_user_failed)
                    triggerDeleteUserFailed(email, err)
                }
            }.addOnCanceledListener {
                logMe("DeleteFirebaseUserUserCanceled")
                val err = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_delete_user_failed)
                triggerDeleteUserFailed(email, err)
            }
        } ?: kotlin.run {
            // With no signed-in user, onDeleteUserFailed is called with a null email, which is why
            // that parameter alone is nullable.
            logMe("DeleteFirebaseUserUserError")
            val err = ContextProvider.getAnyContext().getString(R.string.firebaseAuth_error_delete_user_failed)
            triggerDeleteUserFailed(null, err)
        }
    }

    private fun triggerCreateUserSuccess(email: String) {
        // The loop runs downward by index, so listeners hear events in reverse registration order:
        // with A then B registered, B is called before A. All trigger methods below use the same
        // pattern.
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onCreateUserSuccess(email)
        }
    }

    private fun triggerCreateUserFailed(email: String, error: String, t: Throwable? = null) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onCreateUserFailed(email, error, t)
        }
    }

    private fun triggerDeleteUserSuccess(email: String) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onDeleteUserSuccess(email)
        }
    }

    private fun triggerDeleteUserFailed(email: String?, error: String, t: Throwable? = null) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onDeleteUserFailed(email, error, t)
        }
    }

    private fun triggerSignInSuccess(email: String) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onSignInSuccess(email)
        }
    }

    private fun triggerSignInFailed(email: String, error: String, t: Throwable? = null) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onSignInFailed(email, error, t)
        }
    }

    private fun triggerUpdateEmailSuccess(email: String) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onUpdateEmailSuccess(email)
        }
    }

    private fun triggerUpdateEmailFailed(email: String, error: String, t: Throwable? = null) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onUpdateEmailFailed(email, error, t)
        }
    }

    private fun triggerOnUserStateChanged(oldUserId: String? = null, newUserId: String? = null) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onUserStateChanged(oldUserId, newUserId)
        }
    }

    private fun triggerSendPasswordRecoveryEmailSuccess(email: String) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onSendPasswordRecoveryEmailSuccess(email)
        }
    }

    private fun triggerSendPasswordRecoveryEmailFailed(email: String, error: String, t: Throwable? = null) {
        for (i in firebaseUserListeners.size - 1 downTo 0) {
            firebaseUserListeners[i].onSendPasswordRecoveryEmailFailed(email, error, t)
        }
    }

    private fun isValidEmailAddress(s: CharSequence?): Boolean {
        return s != null && !s.isBlank() && Patterns.EMAIL_ADDRESS.matcher(s).matches()
    }

    /**
     * Every trace in this object goes through Log.e with the TAG, including ordinary progress
     * messages.
     */
    private fun logMe(text: String) {
        Log.e(TAG, text)
    }
}
