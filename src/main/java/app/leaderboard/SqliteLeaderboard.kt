/*
 * Keeps top scores in SQLite and mirrors them in an in-memory list sorted best first. getAll
 * reloads that list whenever it is marked dirty, which it is at start and after each write.
 * getByRank and insertScore read through getAll, so insertScore computes the rank before it
 * writes. Once the loaded list holds maxEntries entries, a new score overwrites the row of the
 * last-ranked entry instead of adding one. Listeners run synchronously on the calling thread after
 * each successful insert and after each reset.
 */
package app.leaderboard

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log

class SqliteLeaderboard(context: Context, databaseFileName: String) : LeaderboardRepository {

    companion object {
        private const val LOG_TAG = "SqliteLeaderboard"
    }

    val maxEntries = 10
    private val dbHelper: LeaderboardOpenHelper
    /**
     * Starts true so the first getAll reads the table.
     */
    private var dirty = true
    /**
     * getAll returns this same list object, which is cleared and refilled on each reload.
     */
    private val cache = ArrayList<Hiscore>(maxEntries)
    private val listeners = ArrayList<LeaderboardRepository.Listener>(3)

    init {
        dbHelper = LeaderboardOpenHelper(context, databaseFileName)
    }

    @SuppressLint("Range")
    private fun loadScores(database: SQLiteDatabase, list: ArrayList<Hiscore>) {
        list.clear()
        // Equal scores keep the earlier submission first, because the stored date text sorts
        // chronologically.
        val cursor = database.rawQuery("SELECT * FROM [leaderboard] ORDER BY score DESC, submit_date", null)
        cursor.use {
            while (cursor.moveToNext()) {
                val hiscore = Hiscore()
                hiscore.id = cursor.getInt(cursor.getColumnIndex("id"))
                hiscore.playerName = cursor.getString(cursor.getColumnIndex("player_name"))
                hiscore.score = cursor.getInt(cursor.getColumnIndex("score"))
                val dateString = cursor.getString(cursor.getColumnIndex("submit_date"))
                val date = DateUtil.parseDate(dateString)
                // Rows whose date text fails to parse are skipped, so this list can be shorter
                // than the row total from count().
                if (date == null) continue else hiscore.submitDate = date
                list.add(hiscore)
            }
        }
    }

    private fun insertRow(db: SQLiteDatabase, hiscore: Hiscore, rank: Int): Int {
        val row = ContentValues()
        row.put("score", hiscore.score)
        row.put("player_name", hiscore.playerName)
        row.put("submit_date", DateUtil.formatDate(hiscore.submitDate))
        // A result of 0 signals failure to insertScore, which then skips notifying listeners.
        val insertId = db.insert("leaderboard", "null", row)
        if (insertId == -1L) {
            Log.e(LOG_TAG, "insert failed")
            return 0
        }
        return rank
    }

    private fun updateRow(db: SQLiteDatabase, scoreId: Int, highScore: Hiscore, rank: Int): Int {
        val updateRow = ContentValues()
        updateRow.put("score", highScore.score)
        updateRow.put("player_name", highScore.playerName)
        updateRow.put("submit_date", DateUtil.formatDate(highScore.submitDate))
        val where = "id = ?"
        val whereArgs: Array<String?> = arrayOf(scoreId.toString())
        val affectRows = db.update("leaderboard", updateRow, where, whereArgs)
        if (affectRows != 1) {
            Log.e(LOG_TAG, "update score but affect rows count is not 1")
            return 0
        }
        return rank
    }

    private fun notifyReset() {
        for (listener in listeners) listener.onReset()
    }

    private fun notifyScoreInserted(hiscore: Hiscore, rank: Int) {
        for (listener in listeners) listener.onScoreInserted(hiscore, rank)
    }

    override fun getAll(): List<Hiscore> {
        if (dirty) {
            val db = dbHelper.readableDatabase
            // use closes the database once loading is done.
            db.use { loadScores(it, cache) }
            dirty = false
        }
        return cache
    }

    override fun getByRank(rank: Int): Hiscore? {
        val all = getAll()
        val index = rank - 1
        // Rank 1 maps to index 0; a rank below 1 or past the loaded list gives null.
        return if (index >= 0 && index < all.size) all[index] else null
    }

    @SuppressLint("Range")
    override fun count(): Int {
        // Counts rows directly in the table instead of reading the cached list.
        val db = dbHelper.readableDatabase
        val sql = "SELECT COUNT(*) AS count FROM [leaderboard]"
        val cursor = db.rawQuery(sql, null)
        val rec = if (cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndex("count"))
        } else 0
        cursor.close()
        db.close()
        return rec
    }

    override fun insertScore(hiscore: Hiscore): Int {
        val topScores: List<Hiscore> = getAll()
        val db = dbHelper.writableDatabase
        db.use { db ->
            var rank = 0
            // Counts entries scoring at least as much as the new one, so ties rank after existing
            // equal scores; with 90, 80, 80, 70 and a new 80, the loop stops at 70 with 3, giving
            // rank 4.
            for (hs in topScores) {
                if (hs.score < hiscore.score) {
                    break
                }
                rank++
            }
            // Turns the count of better-or-equal entries into a 1-based rank.
            rank++
            if (rank > maxEntries) {
                Log.e(LOG_TAG, "unable to put score cause of rank out of range")
                return 0
            }
            // With a full list the lowest entry's row is reused; either helper returns 0 when the
            // write fails.
            rank = if (topScores.size >= maxEntries) {
                val lastScoreId = topScores[topScores.size - 1].id
                updateRow(db, lastScoreId, hiscore, rank)
            } else {
                insertRow(db, hiscore, rank)
            }
            // Marks the cache stale even after a failed write, so the next read reflects the
            // table.
            dirty = true
            if (rank != 0) notifyScoreInserted(hiscore, rank)
            return rank
        }
    }

    override fun reset() {
        val db = dbHelper.writableDatabase
        // Deleting with no where clause removes every row but keeps the table.
        db.use { it.delete("leaderboard", null, null) }
        dirty = true
        notifyReset()
    }

    override fun addListener(listener: LeaderboardRepository.Listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun removeListener(listener: LeaderboardRepository.Listener) {
        if (listeners.contains(listener)) listeners.remove(listener)
    }

}
