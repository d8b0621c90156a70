/*
 * Robolectric tests that play the game view as a player would, and that also check line finding
 * and path finding on bare boards. gameView builds a view that is measured and laid out, and
 * counts game-over callbacks. loaded restores a game from a list of balls. cells reads the board
 * back from saveState as a map from position to colour. Each play test taps cells with tap from
 * TestSupport and runs frames until the animations end. It then compares the saved state with what
 * the move should leave.
 */
package ballgame

import android.view.View
import android.view.View.MeasureSpec
import app.game.settings.ThemeRegistry
import app.memento.GameMemento
import ballgame.view.ActionState
import ballgame.view.Ball
import ballgame.view.ColorPool
import com.calvotro.games.ppball.fullBoard
import com.calvotro.games.ppball.gameview.PPBallGameView
import com.calvotro.games.ppball.runFrames
import com.calvotro.games.ppball.tap
import grid.Board
import grid.Position
import lines.LineFinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import path.PathFinder

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance of the class for each test, so this count of onGameOver calls
     * starts at 0 in every test.
     */
    private var gameOvers = 0

    /** A game view set up as PPBallActivity sets it up, on a 1080 x 1920 screen. */
    private fun gameView(): PPBallGameView {
        val view = PPBallGameView(context, null)
        view.setTheme(ThemeRegistry.getInstance().getThemeAt(0), false)
        view.setNewBallAnimation("slide")
        view.setEventCallback(object : BallEventCallback() {
            override fun onGameOver() { gameOvers++ }
        })
        // tap works out cell centres from width and height, and these stay 0 until measure and
        // layout have run.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        return view
    }

    private fun ball(color: Int, row: Int, col: Int) =
        GameMemento.BallInfo(color, ActionState.ACTION_STATE_NORMAL, Position(row, col))

    /**
     * The 100 ms of frames let the restored game settle before the test taps it, and they are
     * where a full board reports its game over.
     */
    private fun loaded(vararg balls: GameMemento.BallInfo): PPBallGameView {
        val view = gameView()
        view.loadGame(GameMemento(intArrayOf(4, 5, 6), arrayOf(*balls)))
        runFrames(100)
        return view
    }

    /**
     * associate keeps the last colour if two saved balls share a position.
     */
    private fun cells(view: PPBallGameView) =
        view.saveState().balls.associate { it.position to it.color }

    @Test
    fun aTurnMovesTheTappedBallAndPlacesTheThreePreviewedBalls() {
        val view = gameView()
        view.startGame()
        runFrames(500)
        val start = view.saveState()
        assertEquals(5, start.balls.size)
        val moved = start.balls.first()
        // Gives the first empty cell in row-major order, from index i to (i / 9, i % 9); for
        // example, index 10 is (1, 1).
        val target = (0 until 81).map { Position(it / 9, it % 9) }.first { p -> start.balls.none { it.position == p } }
        tap(view, moved.position)
        tap(view, target)
        // 2000 ms is long enough for the move and the placing of the new balls to finish.
        runFrames(2000)
        val after = view.saveState()
        val placed = cells(view).toMutableMap()
        assertEquals(moved.color, placed.remove(target))
        // Each ball from the start other than the moved one must still be in place; taking them
        // all out of placed leaves only the new balls.
        for (stayed in start.balls.drop(1)) assertEquals(stayed.color, placed.remove(stayed.position))
        // Sorting compares colours only, so the previewed colours must fill the three new cells in
        // any order.
        assertEquals(start.nextBalls.sorted(), placed.values.sorted())
        assertEquals(3, after.level)
        assertEquals(3, after.nextBalls.size)
    }

    @Test
    fun aMoveThatMakesSixInARowClearsThemAndScoresFifteen() {
        // Row 0 holds colour 0 at columns 0, 1, 2, 4 and 5. Moving the ball at (5, 3) into the gap
        // at (0, 3) makes six in a row, from column 0 to column 5.
        val view = loaded(ball(0, 0, 0), ball(0, 0, 1), ball(0, 0, 2), ball(0, 0, 4), ball(0, 0, 5), ball(0, 5, 3), ball(1, 8, 8))
        tap(view, Position(5, 3))
        tap(view, Position(0, 3))
        runFrames(2000)
        // Only the colour 1 ball is left, so the six were cleared and this move added no new
        // balls.
        assertEquals(mapOf(Position(8, 8) to 1), cells(view))
        assertEquals(15, view.getScore())
    }

    @Test
    fun aBallWithNoFreePathStaysWhereItIs() {
        // The ball at (0, 0) is boxed in by (0, 1) and (1, 0), and moves go only to the four side
        // neighbours, so no path reaches (5, 5).
        val view = loaded(ball(3, 0, 0), ball(1, 0, 1), ball(1, 1, 0), ball(4, 6, 6))
        tap(view, Position(0, 0))
        tap(view, Position(5, 5))
        runFrames(1000)
        assertEquals(3, cells(view)[Position(0, 0)])
        // The count stays at four: a move that fails places no new balls.
        assertEquals(4, cells(view).size)
    }

    @Test
    fun aFullBoardEndsTheGameAndRestartBeginsAFreshOne() {
        val view = loaded(*fullBoard())
        assertEquals(1, gameOvers)
        view.restartGame()
        runFrames(500)
        assertEquals(5, view.saveState().balls.size)
        assertEquals(0, view.getScore())
        // Restarting must not raise another game over.
        assertEquals(1, gameOvers)
    }

    @Test
    fun linesAreFoundInEachDirectionWithTheWildcardAndNotBelowFive() {
        val host = View(context)
        val finder = LineFinder<Ball>(ColorPool(8, 2))
        fun board(vararg cells: Triple<Int, Int, Int>) = Board<Ball>(9, 9).apply {
            for ((row, col, color) in cells) put(Position(row, col), Ball(host).apply { setRow(color) })
        }
        val directions = listOf(0 to 1, 1 to 0, 1 to 1, 1 to -1)
        for ((dr, dc) in directions) {
            // Five cells from (2, 4), one step of (dr, dc) apart. For (1, -1) these are (2, 4),
            // (3, 3), (4, 2), (5, 1) and (6, 0), all on the board.
            val b = board(*(0 until 5).map { Triple(2 + it * dr, 4 + it * dc, 5) }.toTypedArray())
            assertEquals("direction $dr,$dc", 5, finder.find(b, Position(2, 4), 5)!!.size)
        }
        // Colour 2 at (4, 1) sits among four 6s and still completes the line, so here colour 2
        // acts as the wildcard.
        val withWildcard = board(Triple(4, 0, 6), Triple(4, 1, 2), Triple(4, 2, 6), Triple(4, 3, 6), Triple(4, 4, 6))
        assertEquals(5, finder.find(withWildcard, Position(4, 1), 5)!!.size)
        // Only four 6s, with a 7 after them, is below the length of five, so find gives null.
        val four = board(Triple(4, 0, 6), Triple(4, 1, 6), Triple(4, 2, 6), Triple(4, 3, 6), Triple(4, 4, 7))
        assertNull(finder.find(four, Position(4, 2), 5))
        // Row 4 from column 2 to column 6, plus column 4 at rows 2, 3, 5 and 6. (4, 4) is left out
        // of the second list because the row already holds it. That makes 9 distinct cells, all
        // counted from (4, 4).
        val cross = board(*((0 until 5).map { Triple(4, 2 + it, 3) } + (0 until 5).filter { it != 2 }.map { Triple(2 + it, 4, 3) }).toTypedArray())
        assertEquals(9, finder.find(cross, Position(4, 4), 5)!!.size)
        // Row 5 holds four 0s, the wildcard 2 at column 4, then four 1s. The wildcard completes
        // both lines, so 4 + 1 + 4 = 9 cells clear.
        val twoLines = board(*(0 until 9).map { Triple(5, it, if (it < 4) 0 else if (it == 4) 2 else 1) }.toTypedArray())
        assertEquals(9, finder.find(twoLines, Position(5, 4), 5)!!.size)
        // (4, 0) has colour 3, next to five 6s. A line beside the starting cell does not count, so
        // find gives null.
        val besideALine = board(*(0 until 6).map { Triple(4, it, if (it == 0) 3 else 6) }.toTypedArray())
        assertNull(finder.find(besideALine, Position(4, 0), 5))
    }

    @Test
    fun pathsAreShortestAroundObstacles() {
        val host = View(context)
        val board = Board<Ball>(9, 9)
        // Column 4 is blocked from row 0 to row 7, which leaves (8, 4) as the only way across.
        for (row in 0 until 8) board.put(Position(row, 4), Ball(host))
        val finder = PathFinder(board)
        val path = finder.find(Position(0, 0), Position(0, 8))!!
        // Going around the wall takes 8 steps down, 8 across and 8 up, so 24 moves. With 24 cells
        // and the target last, the path leaves out the start and includes the end.
        assertEquals(24, path.size)
        assertEquals(Position(0, 8), path.last())
        // Each step changes the row or the column by exactly one, so no diagonal moves and no
        // jumps.
        assertTrue(path.zipWithNext().all { (a, b) -> Math.abs(a.row - b.row) + Math.abs(a.col - b.col) == 1 })
    }
}
