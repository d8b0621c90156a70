/*
 * Links an activity to Google Play Games sign-in and the high-score leaderboard behind the app's
 * GameService interface. attachActivity must run first: it stores the activity, creates the
 * SignInManager and registers an ActivityWatcher so that the manager connects and disconnects as
 * that activity starts and stops. When signed out, showLeaderboard opens a sign-in dialog, and a
 * successful sign-in reported through onSignedIn then opens the leaderboard. Results from the
 * leaderboard screen come back through onActivityResult, and destroy unregisters the watcher.
 */
package app.gameservices

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import app.services.GameService
import app.util.Logger
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.Status
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesActivityResultCodes
import com.google.android.gms.games.leaderboard.Leaderboards
import com.calvotro.games.ppball.R

/**
 * Google Play Games sign-in and leaderboard service bound to an activity.
 */
class GooglePlayGamesHelper : SignInManager.SignInListener, GameService {
    private var gameHelper: SignInManager? = null
    /**
     * Because this is lateinit, any method that reaches activity before attachActivity throws.
     */
    private lateinit var activity: Activity
    private var lifecycleWatcher: ActivityWatcher? = null

    class ActivityWatcher(private val gpgs: GooglePlayGamesHelper) : ActivityLifecycleAdapter() {
        /*
            An ActivityWatcher must be notified of the onStart and onStop events. When the owner
            activity starts, connect to the Google Play services. When the activity stops,
            disconnect from Google Play services.
         */
        override fun onActivityStarted(activity: Activity) {
            // The callbacks fire for every activity in the application, so this identity check
            // limits connect and disconnect to the attached activity.
            if (activity === gpgs.activity) {
                gpgs.connect()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (activity === gpgs.activity) {
                gpgs.disconnect()
            }
        }
    }

    private fun connect() {
        gameHelper?.connect(activity, this)
    }

    private fun disconnect() {
        gameHelper?.disconnect(activity)
    }

    private fun showMessage(message: String) {
        AlertDialog.Builder(activity).setMessage(message)
            .setCancelable(true).setPositiveButton(
                android.R.string.ok
            ) { dialog, _ ->
                dialog.dismiss()
            }.create().show()
    }

    private fun showMessageResource(messageId: Int) {
        val message = activity.getString(messageId)
        showMessage(message)
    }

    private fun showSignInDialog(context: Context) {
        val layout = View.inflate(context, R.layout.login_dialog, null)
        val dialog =
            AlertDialog.Builder(context).setTitle(R.string.login_online_leaderboard).setView(layout).setCancelable(false)
                .setNegativeButton(
                    android.R.string.cancel
                ) { dialog, _ ->
                    dialog.dismiss()
                }.create()
        val signInButton = layout.findViewById<SignInButton>(R.id.sign_in_button)
        signInButton.setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_AUTO)
        signInButton.setOnClickListener { v: View? ->
            dialog.dismiss()
            // gameHelper is non-null here, because showSignInDialog is reached only from
            // showLeaderboard after its null check.
            gameHelper!!.signIn()
        }
        dialog.show()
    }

    /**
     * A sign-in started from the dialog therefore ends on the leaderboard, and any other
     * successful sign-in reported here also opens it.
     */
    override fun onSignedIn(signedIn: Boolean) {
        if (signedIn) {
            showLeaderboard()
        }
    }

    override fun onDisconnected() {
        //Required by the interface
    }

    override fun getPlayerName(): String {
        var playerName = ""
        // When not signed in, the method returns an empty string.
        if (isSignedIn) {
            playerName = Games.Players.getCurrentPlayer(gameHelper!!.apiClient).displayName
        }
        return playerName
    }

    val isSignedIn: Boolean
        get() = gameHelper?.isSignedIn() ?: false

    override fun onActivityResult(request: Int, response: Int, data: Intent?) {
        val helper = gameHelper ?: return
        // A reconnect-required result from the leaderboard screen, recognised by RC_UNUSED, signs
        // the player out; every other result goes to the SignInManager.
        if (request == RC_UNUSED && response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            if (helper.isSignedIn()) {
                helper.signOut()
            }
        } else {
            helper.onActivityResult(request, response, data)
        }
    }

    override fun submitScore(score: Int) {
        // Scores of zero or below, and any score while signed out or before attachActivity, are
        // dropped without a call.
        if (gameHelper != null && gameHelper!!.isSignedIn() && score > 0) {
            Games.Leaderboards.submitScoreImmediate(
                gameHelper!!
                    .apiClient, activity.getString(R.string.leaderboard_high_scores), score.toLong()
            ).setResultCallback { result: Leaderboards.SubmitScoreResult ->
                val status: Status = result.status
                // The callback only logs the status message, so a failed submission is neither
                // retried nor shown to the player.
                val message = String.format("score Submit msg:%s", status.statusMessage)
                Logger.info("GooglePlayGameService", message)
            }
        }
    }


    override fun showLeaderboard() {
        val helper = gameHelper ?: return
        val isSignedIn = helper.isSignedIn()
        if (!isSignedIn) {
            showSignInDialog(activity)
        } else {
            try {
                val intent = Games.Leaderboards
                    .getLeaderboardIntent(helper.apiClient, activity.getString(R.string.leaderboard_high_scores), 0, 0)

                activity.startActivityForResult(intent, RC_UNUSED)
            } catch (e: Exception) {
                e.printStackTrace()
                showMessageResource(R.string.gamehelper_unknown_error)
            }
        }
    }

    override fun destroy() {
        // Only the watcher is released here, while gameHelper and activity stay set.
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleWatcher)
        lifecycleWatcher = null
    }

    /**
     * RC_UNUSED is the request code used both to start the leaderboard and to recognise its
     * result.
     */
    companion object {
        // request code for the leaderboard UI
        private const val RC_UNUSED = 2
    }

    override fun attachActivity(activity: Activity) {
        this.activity  = activity
        gameHelper = SignInManager.create(activity, false)

        // The watcher is registered on the application rather than on the activity, which is why
        // ActivityWatcher compares activities.
        lifecycleWatcher = ActivityWatcher(this).also {
            this.activity.application.registerActivityLifecycleCallbacks(it)
        }
    }
}
