/*
 * The online game service contract; getInstance returns a GooglePlayGamesHelper.
 */
package app.services

import android.app.Activity
import android.content.Intent
import app.gameservices.GooglePlayGamesHelper

/**
 * The online game service: the player, score submission and the leaderboard.
 */
interface GameService {
    fun attachActivity(activity: Activity)
    fun getPlayerName(): String
    fun onActivityResult(request: Int, response: Int, data: Intent?)
    fun submitScore(score: Int)
    fun showLeaderboard()
    fun destroy()

    companion object {
        // Each call makes a new helper, so a caller that needs one shared instance must keep it.
        fun getInstance(): GameService = GooglePlayGamesHelper()
    }
}
