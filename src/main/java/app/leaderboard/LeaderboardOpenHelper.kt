/*
 * Creates the SQLite file behind the leaderboard at schema version 1, with a single table of
 * autoincrement id, player name, score and submit date.
 */
package app.leaderboard

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class LeaderboardOpenHelper(context: Context, databaseFileName: String) : SQLiteOpenHelper(context, databaseFileName, null, 1) {

    companion object {
        private const val LOG_TAG = "SQLiteOpenHelper"
    }

    override fun onCreate(db: SQLiteDatabase) {

        // submit_date holds text in DateUtil's pattern, whose field order makes a text sort also a
        // chronological sort.
        val createTableSql = "CREATE TABLE IF NOT EXISTS [leaderboard] (\nid integer primary key autoincrement, \nplayer_name CHAR, \nscore INT, \nsubmit_date DATETIME \n)"
        db.execSQL(createTableSql)
        Log.e(LOG_TAG, "database created at path:" + db.path)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion != newVersion) {
            Log.e(LOG_TAG, "database version changed, but not correctly migrated")
        }
        // Any version change discards every stored score and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS leaderboard")
        onCreate(db)
    }
}
