/*
 * Provides a debug screen where buttons drive sign-in, registration and a range of database
 * operations, and each outcome is shown as a toast and a log entry. Each button handler checks the
 * shared processRunning flag, sets it, and calls FirebaseUserProvider or FirebaseStorageProvider.
 * The result callbacks from the two listener interfaces clear the flag again and report the
 * result. The fragment is registered as a listener only between onStart and onStop. refreshUi
 * rereads the user state on resume and on every user-state change, and updates the info text and
 * the two account buttons.
 */
package de.evlator.rezepte

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import de.lorvanix.eatclub.R
import de.evlator.model.FirebaseStorageProvider
import de.evlator.model.FirebaseUserProvider
import de.evlator.util.Log
import de.evlator.widget.EditText

class TestAreaFragment : AbstractFragment(), FirebaseStorageProvider.IFirebaseDatabaseListener, FirebaseUserProvider.IFirebaseUserListener {

    /**
     * Lets only one provider request from this screen run at a time. Handlers set it to true just
     * before calling a provider, and every result callback below, plus onStop, sets it back to
     * false. While it is true, every button handler returns without doing anything.
     */
    private var processRunning: Boolean = false

    init {
        // Runs at construction, so the inherited tracking tag is in place before any lifecycle
        // method of this fragment runs.
        TAG_TRACKING = "/TestAreaView"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_test_area, container, false)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)

        // Marks the debug navigation item while this view exists; onDestroyView calls the same
        // method with false as the third argument to undo it.
        coreActivity?.setNavigationItemSelected(R.id.nav_debug, null, true, false)

        setToolbarTitle("TestArea")

        // no search-mode
        setToolbarSearchEnabled(false)

        // The name comes from transitionMainName, so a fragment tagged "debug" gets "debug_main",
        // and an untagged one gets "null_main" because the template prints a null tag as "null".
        layout.findViewById<View>(R.id.main_container)?.let { mainContainer ->
            ViewCompat.setTransitionName(mainContainer, transitionMainName)
        }

        (layout.findViewById<View>(R.id.input_email) as? EditText)?.setOnEditorActionListener { editView, actionId, event ->
            when (actionId) {
                // The keyboard's send action on the email field takes the same path as the login
                // button. Returning true consumes the action, and any other action returns false
                // so its default handling still runs.
                EditorInfo.IME_ACTION_SEND -> {
                    onLoginClicked()
                    true
                }

                else -> false
            }
        }

        layout.findViewById<View>(R.id.btn_login)?.setOnClickListener {
            onLoginClicked()
        }

        layout.findViewById<View>(R.id.btn_register)?.setOnClickListener {
            onRegisterClicked()
        }

        layout.findViewById<View>(R.id.btn_debug_fill_01)?.setOnClickListener {
            onDebugFill1Clicked()
        }

        layout.findViewById<View>(R.id.btn_debug_fill_02)?.setOnClickListener {
            onDebugFill2Clicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_get_user_data)?.setOnClickListener {
            onGetUserDataClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_add_current_user)?.setOnClickListener {
            onAddCurrentUserClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_save_user_data)?.setOnClickListener {
            onSaveUserDataClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_save_favorites)?.setOnClickListener {
            onSaveFavoritesClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_save_shopping_list)?.setOnClickListener {
            onSaveShoppingListClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_save_ratings)?.setOnClickListener {
            onSaveRatingsClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_save_appdata)?.setOnClickListener {
            onSaveAppDataClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_remove_current_user)?.setOnClickListener {
            onRemoveCurrentUserClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_attach_listener)?.setOnClickListener {
            onAttachListenerClicked()
        }

        layout.findViewById<View>(R.id.btn_trigger_detach_listener)?.setOnClickListener {
            onDetachListenerClicked()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        coreActivity?.setNavigationItemSelected(R.id.nav_debug, null, false, false)
    }

    override fun onStart() {
        super.onStart()

        // The user listener is registered before the storage listener, and onStop removes them in
        // the reverse order.
        FirebaseUserProvider.registerListener(this)
        FirebaseStorageProvider.registerListener(this)
    }

    override fun onStop() {
        FirebaseStorageProvider.unregisterListener(this)
        FirebaseUserProvider.unregisterListener(this)

        // Results are not delivered while stopped, so the guard is released here.
        processRunning = false

        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        (view?.findViewById<View>(R.id.root_layout)?.background as? AnimationDrawable)?.let { animDrawable ->
            animDrawable.setEnterFadeDuration(5000)
            animDrawable.setExitFadeDuration(5000)
            animDrawable.start()
        }

        // Refreshes here because user changes that happen while the fragment is stopped are not
        // received through onUserStateChanged.
        refreshUi()
    }

    override fun onPause() {
        (view?.findViewById<View>(R.id.root_layout)?.background as? AnimationDrawable)?.let { animDrawable ->
            animDrawable.stop()
        }
        super.onPause()
    }

    /**
     * Recomputed on each read from the fragment's current tag, so it follows any change of tag.
     */
    override val transitionMainName: String get() {
        return "${tag}_main"
    }

    /**
     * The same button signs out when a user exists and signs in otherwise; refreshUi keeps its
     * label in line with this. Signing out does not set the guard, because no sign-out callback
     * clears it.
     */
    private fun onLoginClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        if (FirebaseUserProvider.hasUser()) {
            FirebaseUserProvider.signOut()
            return
        }

        view?.let { view ->
            val email = (view.findViewById<View>(R.id.input_email) as? EditText)?.text.toString().trim()
            val password = (view.findViewById<View>(R.id.input_pass) as? EditText)?.text.toString().trim()

            if (email.isBlank()) {
                showAToast("Email muss angegeben werden.")
                return

            } else if (password.isBlank()) {
                showAToast("Password muss angegeben werden.")
                return

            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showAToast("Die Email ist ungültig")
                return
            }

            // Set only after all checks pass; onSignInSuccess or onSignInFailed clears it.
            processRunning = true
            FirebaseUserProvider.signInUserWithEmailAndPassword(email, password)

        } ?: run {
            // Reached only when the fragment has no view; the guard check above already ensured
            // the flag was false.
            processRunning = false
        }
    }

    /**
     * Unlike login, this refuses when a user is already signed in. Otherwise it uses the same
     * trimming and validation order, and the create-user callbacks clear the guard.
     */
    private fun onRegisterClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        if (FirebaseUserProvider.hasUser()) {
            showAToast("Already signed in")
            return
        }

        view?.let { view ->
            val email = (view.findViewById<View>(R.id.input_email) as? EditText)?.text.toString().trim()
            val password = (view.findViewById<View>(R.id.input_pass) as? EditText)?.text.toString().trim()

            if (email.isBlank()) {
                showAToast("Email muss angegeben werden.")
                return

            } else if (password.isBlank()) {
                showAToast("Password muss angegeben werden.")
                return

            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showAToast("Die Email ist ungültig")
                return
            }

            processRunning = true
            FirebaseUserProvider.createUserWithEmailAndPassword(email, password)

        } ?: run {
            processRunning = false
        }
    }

    private fun onDebugFill1Clicked() {
    }

    private fun onDebugFill2Clicked() {
    }

    /**
     * Each storage handler below follows the same steps: check the guard, set it, and start one
     * provider call. The guard stays set until a result callback or onDataBaseError arrives, or
     * until onStop.
     */
    private fun onGetUserDataClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.getDataForUser()
    }

    private fun onAddCurrentUserClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.addCurrentLoggedIdUserToDatabase()
    }

    private fun onSaveUserDataClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.saveAllDataForUser()
    }

    private fun onSaveFavoritesClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.saveFavorites()
    }

    private fun onSaveShoppingListClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.saveShoppingList()
    }

    private fun onSaveRatingsClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.saveRatings()
    }

    private fun onSaveAppDataClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.saveUserSettings()
    }

    private fun onRemoveCurrentUserClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        processRunning = true
        FirebaseStorageProvider.removeLoggedInUserFromDatabase()
    }

    /**
     * The attach and detach handlers respect a running request but never set the guard, so no
     * callback is awaited before the next button works.
     */
    private fun onAttachListenerClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        FirebaseStorageProvider.attachValueListenerDebug()
    }

    private fun onDetachListenerClicked() {
        if (processRunning) {
            // we are still in some action, do nothing
            return
        }

        FirebaseStorageProvider.detachValueListenerDebug()
    }

    /**
     * Clears the guard whichever request was running, since the error carries no indication of the
     * operation.
     */
    override fun onDataBaseError(error: String) {
        processRunning = false
        showAToast("OnDataBaseError, error = $error")
    }

    /**
     * Clears the guard without a toast, so a data change ends any pending request silently.
     */
    override fun onDataChanged() {
        processRunning = false
    }

    /**
     * The get, create-user and sign-in callbacks include the error text and the throwable's
     * message in their toasts; the add, remove and save failures below show only the user id.
     */
    override fun onGetUserDataSuccess(userId: String) {
        processRunning = false
        showAToast("GetUserDataSuccess with userId = $userId")
    }

    /**
     * A null throwable shows as "t = null" in the message.
     */
    override fun onGetUserDataFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("GetUserDataFailed with userId = $userId, error = $error, t = ${t?.message}")
    }

    override fun onGetUserDataCanceled(userId: String) {
        processRunning = false
        showAToast("GetUserDataCanceled for userId = $userId")
    }

    override fun onAddUserToDatabaseSuccess(userId: String) {
        processRunning = false
        showAToast("AddUserToDatabaseSuccess for userId = $userId")
    }

    override fun onAddUserToDatabaseFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("AddUserToDatabaseFailed for userId = $userId")
    }

    override fun onRemoveUserFromDatabaseSuccess(userId: String) {
        processRunning = false
        showAToast("RemoveUserFromDatabaseSuccess for userId = $userId")
    }

    override fun onRemoveUserFromDatabaseFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("RemoveUserFromDatabaseFailed for userId = $userId")
    }

    override fun onSaveAllDataSuccess(userId: String) {
        processRunning = false
        showAToast("SaveAllDataToDatabaseSuccess for userId = $userId")
    }

    override fun onSaveAllDataFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("SaveAllDataToDatabaseFailed for userId = $userId")
    }

    override fun onSaveFavoritesSuccess(userId: String) {
        processRunning = false
        showAToast("SaveFavoritesSuccess for userId = $userId")
    }

    override fun onSaveFavoritesFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("SaveFavoritesFailed for userId = $userId")
    }

    override fun onSaveRatingsSuccess(userId: String) {
        processRunning = false
        showAToast("SaveRatingsSuccess for userId = $userId")
    }

    override fun onSaveRatingsFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("SaveRatingsFailed for userId = $userId")
    }

    override fun onSaveShoppingListSuccess(userId: String) {
        processRunning = false
        showAToast("SaveShoppingListSuccess for userId = $userId")
    }

    override fun onSaveShoppingListFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("SaveShoppingListFailed for userId = $userId")
    }

    /**
     * The user-settings callbacks report as "AppData", matching the button that triggers
     * saveUserSettings.
     */
    override fun onSaveUserSettingsSuccess(userId: String) {
        processRunning = false
        showAToast("SaveAppDataSuccess for userId = $userId")
    }

    override fun onSaveUserSettingsFailed(userId: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("SaveAppDataFailed for userId = $userId")
    }

    override fun onCreateUserSuccess(email: String) {
        processRunning = false
        showAToast("CreateUserSuccess with email = $email")
    }

    override fun onCreateUserFailed(email: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("CreateUserFailed with email = $email, error = $error, t = ${t?.message}")
    }

    override fun onSignInSuccess(email: String) {
        processRunning = false
        showAToast("SignInSuccess with email = $email")
    }

    override fun onSignInFailed(email: String, error: String, t: Throwable?) {
        processRunning = false
        showAToast("SignInFailed with email = $email, error = $error, t = ${t?.message}")
    }

    /**
     * Only updates the UI and leaves the guard alone; sign-in and sign-up results clear it through
     * their own callbacks.
     */
    override fun onUserStateChanged(oldUserId: String?, newUserId: String?) {
        refreshUi()
    }

    /**
     * The info text falls back to "NULL" when there is no user or currentUser is null, and it is
     * written only when it differs from what is shown. Register is disabled while a user exists,
     * and the login label flips between SignIn and SignOut.
     */
    private fun refreshUi() {
        view?.findViewById<TextView>(R.id.text_userInfo)?.let { view ->
            var userInfoString: String = "NULL"
            if (FirebaseUserProvider.hasUser()) {
                FirebaseUserProvider.currentUser?.let { user ->
                    userInfoString = "Email: ${user.email}"
                }
            }

            if (view.text != userInfoString) {
                view.text = userInfoString
            }
        }

        view?.findViewById<View>(R.id.btn_register)?.let { view ->
            view.isEnabled = !FirebaseUserProvider.hasUser()
        }

        view?.findViewById<TextView>(R.id.btn_login)?.let { view ->
            view.text = if (FirebaseUserProvider.hasUser()) "SignOut" else "SignIn"
        }
    }

    /**
     * Every message is also logged at error level under TAG, including success messages.
     */
    private fun showAToast(text: String) {
        Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show()
        Log.e(TAG, text)
    }

    companion object {

        const val TAG = "TestAreaFragment"

        @JvmStatic
        fun newInstance(): TestAreaFragment {
            // Creates a fresh instance without arguments; all state is set up in the lifecycle
            // methods.
            return TestAreaFragment()
        }
    }
}
