/*
 * Robolectric tests of the SQLite leaderboard: how insertScore ranks equal and higher scores, the
 * ten-entry limit, reset, and the listeners told of each insert and reset. Each test opens the
 * board on a named test database.
 */
package app.leaderboard

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    private val board = SqliteLeaderboard(RuntimeEnvironment.getApplication(), "test-leaderboard.db")

    /**
     * The third argument is a time in milliseconds, which orders equal scores.
     */
    private fun score(name: String, score: Int, at: Long) = Hiscore(name, score, Date(at))

    @Test
    fun ranksEqualScoresAfterEarlierOnesAndTellsListeners() {
        val heard = ArrayList<Int>()
        board.addListener(object : LeaderboardRepository.Listener {
            override fun onReset() {}
            override fun onScoreInserted(hiscore: Hiscore, rank: Int) { heard.add(rank) }
        })
        assertEquals(1, board.insertScore(score("a", 50, 1000)))
        // b ties a at 50 but comes later, so it ranks second; the returned ranks match those
        // passed to the listener.
        assertEquals(2, board.insertScore(score("b", 50, 2000)))
        assertEquals(1, board.insertScore(score("c", 70, 3000)))
        assertEquals(listOf("c", "a", "b"), board.getAll().map { it.playerName })
        assertEquals(listOf(1, 2, 1), heard)
    }

    @Test
    fun keepsTenEntriesReplacingTheLastAndRefusingALowerScore() {
        for (i in 1..10) board.insertScore(score("p$i", i * 10, i * 1000L))
        // With ten entries, a score of 5 falls below the lowest (10), so it returns rank 0 and the
        // count stays at ten.
        assertEquals(0, board.insertScore(score("low", 5, 20000)))
        assertEquals(10, board.count())
        // 85 ranks third after 100 and 90, and the lowest entry, 10, drops off.
        assertEquals(3, board.insertScore(score("new", 85, 30000)))
        assertEquals(10, board.count())
        assertEquals(listOf(100, 90, 85, 80, 70, 60, 50, 40, 30, 20), board.getAll().map { it.score })
    }

    @Test
    fun resetEmptiesTheBoard() {
        var resets = 0
        board.addListener(object : LeaderboardRepository.Listener {
            override fun onReset() { resets++ }
            override fun onScoreInserted(hiscore: Hiscore, rank: Int) {}
        })
        board.insertScore(score("a", 10, 1000))
        board.reset()
        assertEquals(0, board.count())
        assertNull(board.getByRank(1))
        assertEquals(1, resets)
    }
}
