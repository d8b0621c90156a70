/*
 * Robolectric tests of saving and restoring a game. A paused game saved on stop comes back on the
 * next start. A changed byte, a save signed for another device, or one older than seven days gives
 * a new game instead, and a game already over leaves no file. Saves are built directly as signed,
 * paused mementos, and each is compared through a snapshot of sorted balls, next balls, score and
 * level.
 */
package app.memento

import android.provider.Settings
import ballgame.view.ActionState
import com.calvotro.games.ppball.PPBallActivity
import com.calvotro.games.ppball.R
import com.calvotro.games.ppball.fullBoard
import com.calvotro.games.ppball.gameview.PPBallGameView
import com.calvotro.games.ppball.runFrames
import com.calvotro.games.ppball.runFramesUntil
import com.calvotro.games.ppball.startGame
import grid.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SaveTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file = File(context.filesDir, "savedgame.dat")
    // A device has an ANDROID_ID; Robolectric's has none until it is set.
    private val deviceId = "device-1".also {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, it)
    }

    /**
     * Ball i sits at row i and column 8 - i, so positions never repeat, and colours alternate 0
     * and 1.
     */
    private fun savedGame(signer: String?, savedAt: Date, ballCount: Int) = GameMemento(
        intArrayOf(1, 3, 4),
        Array(ballCount) { GameMemento.BallInfo(it % 2, ActionState.ACTION_STATE_NORMAL, Position(it, 8 - it)) }
    ).apply {
        paused = true
        this.savedAt = savedAt
        score = 40
        level = 6
        setSigner(signer)
    }

    /**
     * row * 9 + col orders cells uniquely while columns stay below 9 (for example, (1,7) sorts as
     * 16), so save order does not matter.
     */
    private fun snapshot(game: GameMemento) = listOf(
        game.balls.map { Triple(it.position, it.color, it.action) }.sortedBy { it.first.row * 9 + it.first.col },
        game.nextBalls.toList(), game.score, game.level)

    @Test
    fun aPausedGameComesBackOnTheNextStart() {
        val controller = Robolectric.buildActivity(PPBallActivity::class.java).setup()
        val view = controller.get().findViewById<PPBallGameView>(R.id.gameview)
        // Waits until five balls are on the board before taking the state.
        runFramesUntil { view.saveState().balls.size == 5 }
        val before = view.saveState()
        controller.pause().stop().destroy()
        // The next start restores the same board, and afterwards load finds nothing.
        assertEquals(snapshot(before), snapshot(startGame().second.saveState()))
        assertNull(GameMemento.instance.load(context))
    }

    @Test
    fun aChangedByteMakesTheSaveUnreadable() {
        // The score's own bytes are changed, so the file still reads and only its signature refuses it.
        savedGame(deviceId, Date(), 4).apply { score = 0x0C0FFEE }.save(context)
        // Before the change, the save loads with its four balls.
        assertEquals(4, GameMemento.instance.load(context)!!.balls.size)
        val bytes = file.readBytes()
        // Finds the one offset where the score's four bytes appear lowest byte first; single fails
        // if they appear twice or not at all.
        val score = (0..bytes.size - 4).single { i -> (0 until 4).all { bytes[i + it] == (0x0C0FFEE shr 8 * it).toByte() } }
        bytes[score]++
        file.writeBytes(bytes)
        assertNull(GameMemento.instance.load(context))
    }

    @Test
    fun aSaveOfAnotherDeviceOrOlderThanSevenDaysIsNotRestored() {
        savedGame("another-device", Date(), 9).save(context)
        // A signer other than this device's id is not restored: a new game starts with 5 balls,
        // not 9.
        assertEquals(5, startGame().second.saveState().balls.size)
        // 8 * 86400 * 1000 ms is eight days back, older than seven, so again a new game.
        savedGame(deviceId, Date(System.currentTimeMillis() - 8 * 86400 * 1000L), 9).save(context)
        assertEquals(5, startGame().second.saveState().balls.size)
        // Six days old and signed by this device, so all nine balls come back.
        savedGame(deviceId, Date(System.currentTimeMillis() - 6 * 86400 * 1000L), 9).save(context)
        assertEquals(9, startGame().second.saveState().balls.size)
    }

    @Test
    fun aGameThatIsOverLeavesNoSave() {
        // The save holds fullBoard's balls, paused and signed for this device.
        GameMemento(intArrayOf(1, 3, 4), fullBoard()).apply { paused = true; setSigner(deviceId) }.save(context)
        val controller = Robolectric.buildActivity(PPBallActivity::class.java).setup()
        val view = controller.get().findViewById<PPBallGameView>(R.id.gameview)
        runFramesUntil { view.saveState().balls.isNotEmpty() }
        runFrames(100)
        // After the restore and 100 frames, the game is no longer paused.
        assertFalse(view.saveState().paused)
        controller.pause()
        // Pausing, which saved the game in the first test, leaves no file for a game that is over.
        assertFalse(file.exists())
    }
}
