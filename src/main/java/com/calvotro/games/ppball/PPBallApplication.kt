/*
 * Sets up the process-wide service container before any activity runs. It registers a
 * ServicesChecker, an SQLite leaderboard, GameSettings and analytics, then moves a hiscore kept in
 * the settings into an empty leaderboard. PPBallActivity later reads these instances through
 * @Inject fields, and onTerminate clears the container.
 */
package com.calvotro.games.ppball

import android.content.res.Configuration
import androidx.multidex.MultiDexApplication
import analytics.Analytics
import analytics.AnalyticsImpl
import app.di.ServiceContainer
import java.util.Date
import app.leaderboard.LeaderboardRepository
import app.leaderboard.SqliteLeaderboard
import app.game.settings.GameSettings
import app.game.settings.ServicesChecker
import app.util.Logger

class PPBallApplication : MultiDexApplication() {

    /**
     * Each instance is registered under its interface or class key, which is the key injection and
     * container.get look up.
     */
    private fun registerServices(container: ServiceContainer) {
        container.register(
            ServicesChecker::class.java,
            ServicesChecker(applicationContext)
        )

        container.register(
            LeaderboardRepository::class.java,
            SqliteLeaderboard(applicationContext, "localleaderboard.db")
        )

        container.register(
            GameSettings::class.java,
            GameSettings(applicationContext)
        )

        container.register(Analytics::class.java, AnalyticsImpl(applicationContext))
    }

    private fun migrateOldHiScore() {
        val container = ServiceContainer.getInstance()

        // The !! relies on registerServices having run first, as onCreate ensures; without it
        // these lookups would throw.
        val board = container.get(LeaderboardRepository::class.java)!!
        val setting = container.get(GameSettings::class.java)!!

        val hiscore = setting.getPlayerInfo()
        // if the hiscore exists and leaderboard is empty
        if(hiscore.score > 0 && board.count() == 0) {
            Logger.instance.error("PPBallApplication", "migrate old hiscore")
            hiscore.submitDate = Date()
            board.insertScore(hiscore)

            // Clearing the player info means the next start finds a score of zero and skips the
            // migration.
            setting.clearPlayerInfo()
        }
    }

    override fun onCreate() {
        super.onCreate()

        Logger.instance.setLevel(2)

        // initialize the service container
        registerServices(ServiceContainer.getInstance())

        // move a hiscore kept in the settings into the leaderboard
        migrateOldHiScore()
    }

    override fun onTerminate() {

        // clear the service container
        ServiceContainer.getInstance().clear()
        super.onTerminate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
}
