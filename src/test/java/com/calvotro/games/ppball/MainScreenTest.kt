/*
 * Tests that drive PPBallActivity end to end: the first board, the options menu, the back key, the
 * game-over dialog with its share flow, and moving an old hiscore into the leaderboard. Game state
 * is read through PPBallGameView.saveState. Private fields such as the sound player and the shown
 * hiscore are reached by reflection. startGame, tap, menu and runFrames from TestSupport do the
 * driving, and each action is followed by frames so that animations and dialogs can settle.
 */
package com.calvotro.games.ppball

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.media.SoundPool
import android.preference.PreferenceManager
import android.provider.Settings
import app.di.ServiceContainer
import app.game.settings.GameSettings
import app.leaderboard.Hiscore
import app.leaderboard.LeaderboardRepository
import app.memento.GameMemento
import com.calvotro.games.ppball.gameview.PPBallGameView
import dialog.GameOverDialog
import grid.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import sound.ClassicSoundPlayer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These getters look the service up on each access rather than once, so an assertion sees
     * whatever the container holds at that moment.
     */
    private val settings get() = ServiceContainer.getInstance().get(GameSettings::class.java)!!
    private val leaderboard get() = ServiceContainer.getInstance().get(LeaderboardRepository::class.java)!!

    init {
        // This is the same device id that the game-over test hands to setSigner before it saves
        // its game.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @Test
    fun theStartShowsFiveBallsAndThePreview() {
        val (activity, view) = startGame()
        assertTrue(view.isShown)
        assertEquals(5, view.saveState().balls.size)
        assertEquals(3, view.saveState().nextBalls.size)
    }

    @Test
    fun theMenuRestartsTogglesSoundOpensSettingsAndQuits() {
        val (activity, view) = startGame()
        val first = view.saveState().balls.first().position
        tap(view, first)
        // Moves the first ball to the first empty cell, the same turn that GameTest checks.
        tap(view, (0 until 81).map { Position(it / 9, it % 9) }.first { p -> view.saveState().balls.none { it.position == p } })
        runFrames(1500)
        assertEquals(3, view.saveState().level)
        // Reflection reaches the private sound player and its SoundPool, whose Robolectric shadow
        // records which resources were played.
        val player = PPBallActivity::class.java.getDeclaredField("soundPlayer").apply { isAccessible = true }.get(activity)
        val pool = shadowOf(ClassicSoundPlayer::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(player) as SoundPool)
        // The test does not fix which of the six select sounds plays, only that one of them does.
        assertTrue(listOf(R.raw.select1, R.raw.select2, R.raw.select3, R.raw.select4, R.raw.select5, R.raw.select6).any { pool.wasResourcePlayed(it) })
        assertTrue(listOf(R.raw.move1, R.raw.move2, R.raw.move3, R.raw.move4, R.raw.move5, R.raw.move6).any { pool.wasResourcePlayed(it) })

        menu(activity, R.id.menu_new_game)
        // A new game asks for confirmation first, and the positive button gives it.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runFrames(200)
        assertEquals(5, view.saveState().balls.size)
        assertEquals(0, view.saveState().level)

        val sound = menu(activity, R.id.menu_sound)
        // The first toggle turns sound off from its enabled default, and the player then reports
        // that it is not ready.
        assertFalse(settings.isSoundEnabled)
        assertFalse((player as ClassicSoundPlayer).isReady)
        assertEquals(R.drawable.ic_round_volume_off_24, shadowOf(sound.icon).createdFromResId)
        val soundAgain = menu(activity, R.id.menu_sound)
        assertTrue(settings.isSoundEnabled)
        assertEquals(R.drawable.ic_round_volume_up_24, shadowOf(soundAgain.icon).createdFromResId)

        menu(activity, R.id.menu_settings)
        // nextStartedActivity takes the intent off the shadow's queue, so each started activity
        // can be checked only once.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        menu(activity, R.id.menu_quit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backShowsAToastAndASecondBackQuits() {
        val (activity, _) = startGame()
        activity.onBackPressed()
        assertEquals(app.getString(R.string.press_back_key_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aGameOverRecordsTheScoreAndOffersANewGameOrAShare() {
        // The saved game is a full board with score 120. It is saved before the activity starts,
        // so the activity restores it and the game ends at once.
        GameMemento(intArrayOf(1, 3, 4), fullBoard()).apply { paused = true; score = 120; setSigner("device-1") }.save(app)
        val (activity, view) = startGame()
        runFrames(200)
        assertEquals(120, leaderboard.getByRank(1)!!.score)
        val shown = PPBallGameView::class.java.getDeclaredField("hiScore").apply { isAccessible = true }.get(view) as Hiscore
        assertEquals(120, shown.score)

        // single fails unless exactly one GameOverDialog is showing.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<GameOverDialog>().single()
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        runFrames(16)
        val share = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, share.requestCode)
        // Sending RESULT_OK back raises the shared_times preference from 0 to 1.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null)
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("shared_times", 0))

        // A second dialog is shown directly so the test can use its positive button. last picks it
        // over any earlier dialog still in the fragment list.
        GameOverDialog.newInstance(120).show(activity.supportFragmentManager, null)
        runFrames(50)
        val again = activity.supportFragmentManager.fragments.filterIsInstance<GameOverDialog>().last()
        (again.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runFrames(200)
        assertEquals(5, view.saveState().balls.size)
        assertEquals(0, view.getScore())
    }

    @Test
    fun theApplicationMovesAnOldHiscoreIntoAnEmptyLeaderboard() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("player_name", "Ann").putInt("player_score", 300).commit()
        app.onTerminate()
        // Running the application lifecycle again is what moves the old hiscore.
        app.onCreate()
        val moved = leaderboard.getByRank(1)
        assertNotNull(moved)
        assertEquals("Ann" to 300, moved!!.playerName to moved.score)
        // After the move, the old score is cleared from the settings.
        assertEquals(0, settings.getPlayerInfo().score)
    }
}
