/*
 * Tracks Play Games sign-in for one activity and fans the results out to listeners kept per
 * activity. signIn opens the sign-in screen for a result, and the activity must forward
 * onActivityResult here: RESULT_OK builds the account from the returned name, and any other code
 * counts as failure. The account lives in the companion object, so every manager sees the same
 * signed-in state, while each keeps its own listeners.
 */
package app.gameservices

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import app.games.GamesClient
import app.util.Logger
import com.calvotro.games.ppball.R

/**
 * The Play Games sign-in of one activity. Signing in runs the sign-in screen for a result; the
 * signed-in account is shared by every manager of the app. Sign-in itself is a stand-in, not
 * rebuilt: the account is the one the sign-in screen answers with RESULT_OK.
 */
class SignInManager private constructor(private val activity: Activity, private val debug: Boolean) {
    /**
     * Keyed by activity, so adding again for the same activity replaces its listener.
     */
    private val listeners = HashMap<Activity, SignInListener>()

    interface SignInListener {
        /** [signedIn] is true when the player has just signed in through the sign-in screen. */
        fun onSignedIn(signedIn: Boolean) {}
        fun onDisconnected() {}
        fun onSignInSucceeded(userSignIn: Boolean) {}
        fun onSignInFailed() {}
    }

    val apiClient: Account?
        get() = account

    fun getAccount(): Account? = account

    fun isSignedIn(): Boolean = account != null

    /** The silent connect: an account signed in before is still signed in. */
    fun connect(activity: Activity, listener: SignInListener) {
        addListener(activity, listener)
        if (debug) Logger.debug(TAG, "connect signedIn=${isSignedIn()}")
    }

    fun disconnect(activity: Activity) {
        // Only that activity's listener is removed and told; the shared account stays signed in.
        listeners.remove(activity)?.onDisconnected()
    }

    fun addListener(activity: Activity?, listener: SignInListener) {
        if (activity != null) listeners[activity] = listener
    }

    fun removeListener(activity: Activity?) {
        listeners.remove(activity)
    }

    fun signIn() {
        activity.startActivityForResult(GamesClient.getSignInIntent(null), RC_SIGN_IN)
    }

    fun signOut() {
        account = null
        // A copy is iterated so that a listener may add or remove listeners while being notified.
        for (listener in listeners.values.toList()) listener.onDisconnected()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != RC_SIGN_IN) return
        if (resultCode == Activity.RESULT_OK) {
            // Without a name in the result, the player_no_name string is used, so RESULT_OK always
            // yields an account.
            val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                ?: activity.getString(R.string.player_no_name)
            account = Account(name, ACCOUNT_TYPE)
            for (listener in listeners.values.toList()) {
                // Each listener hears onSignInSucceeded before onSignedIn(true); on failure,
                // onSignInFailed comes before onSignedIn(false).
                listener.onSignInSucceeded(true)
                listener.onSignedIn(true)
            }
        } else {
            for (listener in listeners.values.toList()) {
                listener.onSignInFailed()
                listener.onSignedIn(false)
            }
        }
    }

    companion object {
        private const val TAG = "SignInManager"
        private const val RC_SIGN_IN = 9001
        private const val ACCOUNT_TYPE = "com.google"

        /**
         * Shared by all instances; null means signed out.
         */
        private var account: Account? = null

        fun create(activity: Activity, debug: Boolean): SignInManager = SignInManager(activity, debug)
    }
}
