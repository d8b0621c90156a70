/*
 * Contract for a ranked score store that tells registered listeners when it is cleared or when a
 * score is inserted at a rank.
 */
package app.leaderboard

import java.util.EventListener

interface LeaderboardRepository {
    interface Listener : EventListener {
        fun onReset()
        fun onScoreInserted(hiscore: Hiscore, rank: Int)
    }

    fun getAll(): List<Hiscore>
    fun getByRank(rank: Int): Hiscore?
    fun count(): Int
    fun insertScore(hiscore: Hiscore): Int
    fun reset()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
