/*
 * One leaderboard entry: name, score, submit time and a row id that stays 0 until loaded from the
 * database. Natural order is ascending by score alone, so a plain sort puts the lowest score
 * first.
 */
package app.leaderboard

import java.util.Date

class Hiscore(
    name: String? = "",
    score: Int = 0,
    submitDate: Date = Date()
) : Comparable<Hiscore> {

    var id: Int = 0
    var playerName: String? = ""
    var score = 0
    var submitDate: Date = Date()

    init {
        this.playerName = name
        this.score = score
        this.submitDate = submitDate
    }

    override fun compareTo(another: Hiscore): Int {
        return score - another.score
    }

    companion object {
        /**
         * A shared default entry with empty name, zero score and the time the companion was
         * initialized.
         */
        private val EMPTY = Hiscore()
        val Empty: Hiscore
            get() = EMPTY
    }
}
