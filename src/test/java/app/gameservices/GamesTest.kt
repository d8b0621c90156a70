/*
 * Robolectric tests of signing in to the games service and the leaderboard actions behind it:
 * opening the high-score menu, submitting scores, and losing the session on a reconnect-required
 * result. A helper presses the sign-in button in the dialog on screen and answers the started
 * sign-in activity with a chosen result and account name. Each test signs out afterwards, so the
 * next one starts signed out.
 */
package app.gameservices

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.calvotro.games.ppball.PPBallActivity
import com.calvotro.games.ppball.R
import com.calvotro.games.ppball.latestDialog
import com.calvotro.games.ppball.menu
import com.calvotro.games.ppball.runFrames
import com.google.android.gms.common.SignInButton
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesActivityResultCodes
import com.google.android.gms.games.leaderboard.Leaderboards
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity: PPBallActivity

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Built in the constructor after the device id is set, so each test gets a fresh activity.
        activity = Robolectric.buildActivity(PPBallActivity::class.java).setup().get()
    }

    @After
    fun signOut() {
        // Signs out after each test, so one test's sign-in does not carry into the next.
        SignInManager.create(activity, false).signOut()
    }

    /** Presses the sign-in button of the dialog on screen; the sign-in screen answers [result]. */
    private fun signInThroughTheDialog(result: Int) {
        latestDialog().findViewById<SignInButton>(R.id.sign_in_button).getChildAt(0).performClick()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // The reply carries the account name, which becomes the player name once the result is OK.
        shadowOf(activity).receiveResult(signIn.intent, result, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "Ann"))
        runFrames(16)
    }

    private fun scores() = Games.Leaderboards.getSubmittedScores(app.getString(R.string.leaderboard_high_scores))

    @Test
    fun hiscoresAsksToSignInThenShowsTheLeaderboard() {
        menu(activity, R.id.menu_hiscores)
        signInThroughTheDialog(Activity.RESULT_OK)
        val board = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARD, board.intent.action)
        assertEquals(app.getString(R.string.leaderboard_high_scores), board.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID))
    }

    @Test
    fun aScoreIsSubmittedOnlyWhenSignedInAndPositive() {
        val helper = GooglePlayGamesHelper().apply { attachActivity(activity) }
        // Counts the scores already recorded, so only this test's submissions are compared.
        val before = scores().size
        helper.submitScore(50)
        // A score submitted while signed out is not recorded.
        assertEquals(before, scores().size)
        helper.showLeaderboard()
        // A cancelled sign-in leaves the helper signed out.
        signInThroughTheDialog(Activity.RESULT_CANCELED)
        assertFalse(helper.isSignedIn)
        helper.showLeaderboard()
        signInThroughTheDialog(Activity.RESULT_OK)
        assertEquals("Ann", helper.getPlayerName())
        helper.submitScore(0)
        helper.submitScore(50)
        // Of 0 and 50 submitted while signed in, only the positive 50 is recorded.
        assertEquals(listOf(50L), scores().drop(before))
    }

    @Test
    fun aReconnectRequiredResultSignsOut() {
        val helper = GooglePlayGamesHelper().apply { attachActivity(activity) }
        helper.showLeaderboard()
        signInThroughTheDialog(Activity.RESULT_OK)
        assertTrue(helper.isSignedIn)
        // A reconnect-required result code alone signs the helper out.
        helper.onActivityResult(2, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null)
        assertFalse(helper.isSignedIn)
    }
}
