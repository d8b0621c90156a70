/*
 * Hosts the ball game screen. onCreate injects services, sets the themed style and layout,
 * attaches the game service, builds the game view and loads sounds, and only then calls initGame.
 * initGame flips the view switcher, restores a saved game or starts a new one, and may check for
 * updates. Settings and leaderboard listeners keep the view, sound player and menu icon in step
 * with changes, and onGameOver submits the score and shows the game over dialog. onPause saves a
 * paused game signed with the device's Android ID, and a quit from the menu or a double back press
 * ends the process once onDestroy has finished.
 */
package com.calvotro.games.ppball

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceActivity
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import ads.AdsBuilder
import analytics.Analytics
import com.calvotro.games.ppball.gameview.PPBallGameView
import dialog.GameOverDialog
import ballgame.BallEventCallback
import app.services.GameService
import app.di.Inject
import app.di.ServiceContainer
import app.leaderboard.Hiscore
import app.leaderboard.LeaderboardRepository
import remoteconfig.RemoteConfig
import app.memento.GameMemento
import app.game.settings.GamePreferenceFragment
import app.game.settings.GameSettings
import app.game.settings.GameSettingsListener
import app.game.settings.ServicesChecker
import sound.ClassicSoundPlayer
import sound.SoundEffect
import startup.Initializer
import app.dialog.UpdateDialog
import app.update.UpdateChecker
import app.update.UpdateCheckerListener
import app.update.UpdateInfo
import app.util.AppUtil
import app.util.Logger
import app.util.TimedToast

class PPBallActivity : AppCompatActivity() {
    // Shows the menu icons and sets the sound toggle icon
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // MenuBuilder hides icons of overflow items by default, so this check lets the menu show
        // the icons declared in R.menu.mainmenu.
        if(menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }

        menuInflater.inflate(R.menu.mainmenu, menu)
        // Kept so updateSoundIcon can change the sound item later, when a setting changes.
        optionsMenu = menu

        updateSoundIcon()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            R.id.menu_quit -> quitApp()
            R.id.menu_sound -> toggleSound()
            R.id.menu_new_game -> confirmNewGame()
            R.id.menu_settings -> openSettings()
            R.id.menu_hiscores -> gameService.showLeaderboard()
            else -> return false
        }
        return true
    }

    private fun updateSoundIcon() {
        // Returns quietly if the menu has not been created yet, for example when sound is toggled
        // before the first onCreateOptionsMenu.
        val menu = optionsMenu ?: return

        menu.findItem(R.id.menu_sound)?.let{
            it.setIcon(if (setting.isSoundEnabled) R.drawable.ic_round_volume_up_24 else R.drawable.ic_round_volume_off_24)
        }
    }

    private fun toggleSound() {
        // Only flips the stored setting; the player and icon are updated in
        // settingListener.onSoundChanged.
        setting.setSoundEnabled(!setting.isSoundEnabled)
    }

    private lateinit var gameView: PPBallGameView

    private fun initGame() {
        // initGame runs only after sounds are loaded, or is posted when loading is skipped, so the
        // game is never started from inside onCreate.
        AdsBuilder().setActivity(this).setContainerId(R.id.mainview).build()
        val switcher = findViewById<ViewSwitcher>(R.id.switcher)
        // Moves the switcher to its next child, which shows the game view.
        switcher.showNext()

        gameView.setSoundTheme(soundPlayer)

        val gm = loadSavedGame()
        if(gm!=null)
            gameView.loadGame(gm)
        else
            gameView.startGame()
        // clean the savedgame file
        GameMemento.instance.clear(this)
        tryAutoUpdate()
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidId():String {
        return Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID)
    }

    private fun createGameView(): PPBallGameView {
        // Rank 1 is the best local score, shown in the view as the score to beat.
        val hiscore = localLeaderboard.getByRank(1)
        val gv = findViewById<PPBallGameView>(R.id.gameview)
        gv.setTheme(setting.getCurrentTheme(), setting.isWallpaperAsBackground)
        gv.setNewBallAnimation(setting.ballPlacementMethod)
        gv.setHiScore(hiscore)
        gv.setEventCallback(gameEventListener)
        return gv
    }

    private fun loadSavedGame(): GameMemento? {
        val gm = GameMemento.instance.load(this)
        if (gm == null) {
            Logger.instance.error(TAG, "failed to load gm")
            return null
        }

        // only accept games saved on this device
        if(gm.getSigner() != getAndroidId()) {
            return null
        }
        // check if expired (7 days)
        val current = System.currentTimeMillis()
        // 7 * 86400 * 1000 = 604,800,000 ms; a game saved eight days ago is rejected, one saved
        // six days ago is accepted.
        if(current - gm.getSavedAt().time > 7 * 86400 * 1000L) {
            Logger.instance.error(TAG, "gm expired")
            return null
        }
        // Only a game that was paused when saved is restored; any other state leads to a new game.
        if(!gm.isPaused())
            return null
        return gm
    }

    /**
     * Each callback applies one changed setting to the live view or sound player; grid colour and
     * background changes are only logged.
     */
    private var settingListener = object : GameSettingsListener() {
        override fun onBallPlacementChanged() {
            gameView.setNewBallAnimation(setting.ballPlacementMethod)
        }

        override fun onGridColor1Changed() {
            Logger.instance.warn(
                TAG,
                "Change Grid Color1 is not allowed!"
            )
        }

        override fun onSoundChanged() {
            // isReady follows the sound setting, so turning sound off silences the player without
            // reloading it.
            soundPlayer!!.isReady = setting.isSoundEnabled
            updateSoundIcon()
        }

        override fun onThemeChanged() {
            gameView.setTheme(setting.getCurrentTheme(), setting.isWallpaperAsBackground)
        }

        override fun onBackgroundChanged() {
            Logger.instance.warn(
                TAG,
                "Change Backgroud Color is not allowed!"
            )
        }

        override fun onGridColor0Changed() {
            Logger.instance.warn(
                TAG,
                "Change Grid Color0 is not allowed!"
            )
        }

        override fun onVolumeChanged() {
            soundPlayer!!.setVolume(setting.volume)
        }
    }

    private fun quitApp() {
        // Read in onDestroy, where it posts forceExit after the activity has been torn down.
        exitRequested = true
        finish()
    }

    private fun saveGame() {
        val gm = gameView.saveState()
        // A game that is not paused is not kept, and any older save is removed, so the next launch
        // starts fresh.
        if(!gm.isPaused()) {
            GameMemento.instance.clear(this)
            return
        }
        // Signs the save with this device's Android ID, which loadSavedGame later compares.
        gm.setSigner(getAndroidId())
        gm.save(this)
    }

    private fun confirmNewGame() {
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_restart)
            .setMessage(R.string.dialog_text_restart)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                restartGame()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
            }
            .show()
    }

    fun restartGame() {
        gameView.restartGame()
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        UpdateDialog(this).setUpdateInfo(info).show()
    }

    private fun showGameOverDialog() {
        GameOverDialog.newInstance(gameView.getScore()).show(supportFragmentManager, null)
    }

    private var leaderboardListener = object : LeaderboardRepository.Listener {
        override fun onScoreInserted(hiscore: Hiscore, rank: Int) {
            // Only a new first place changes the displayed hiscore. The update is posted to the
            // main looper so the view is touched on the UI thread, whatever thread calls the
            // listener.
            if(rank ==1) mainHandler.post { gameView.setHiScore(localLeaderboard.getByRank(1)) }
        }

        override fun onReset() {
            mainHandler.post { gameView.setHiScore(null) }
        }
    }

    private var gameEventListener: BallEventCallback = object : BallEventCallback() {
        override fun onGameStarted() {}

        override fun onGameOver() {
            val score = gameView.getScore()

            // check if score is a hiscore!
            if (score > 0) {
                val hiscore = Hiscore(getGameServiceId(), score)
                gameService.submitScore(score)

                // insertScore is compared with 1 here, and only that case plays the new high score
                // sound.
                if (1 == localLeaderboard.insertScore(hiscore)) {
                    soundPlayer!!.play(SoundEffect.SoundNewHighScore)
                }
            }

            showGameOverDialog()
        }
    }

    @Inject
    private lateinit var servicesChecker: ServicesChecker
    @Inject
    private lateinit var setting: GameSettings
    private lateinit var gameService: GameService
    @Inject
    private lateinit var tracker: Analytics
    @Inject
    private lateinit var localLeaderboard: LeaderboardRepository
    private var soundPlayer: ClassicSoundPlayer? = null // released in onDestroy
    private var updateChecker: UpdateChecker? = null
    private var optionsMenu: Menu? = null
    private  var exitRequested = false

    private val mainHandler = Handler(Looper.getMainLooper())

    // toast asking for a second back press before exiting
    private val backPressHelper: TimedToast by lazy(LazyThreadSafetyMode.NONE) {
        TimedToast(this, R.string.press_back_key_again_to_exit)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        gameService.onActivityResult(requestCode, resultCode, data)
        // Every result goes to gameService; a share request is also counted as a share of the app.
        if(requestCode == GameOverDialog.REQUEST_SHARE) {
            setting.incrementSharedTimes()

            tracker.logEvent("text", "share_this_app")
        }
    }

    override fun onBackPressed() {
        // The first press shows the toast for 1500 ms; a second press while it is still showing
        // cancels it and quits.
        if (!backPressHelper.isShowing) {
            backPressHelper.show(1500)
        } else {
            backPressHelper.cancel()
            quitApp()
            return
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.instance.info(TAG, "$this onCreate() Begin")

        super.onCreate(savedInstanceState)

        // Must run before any @Inject field is read; setting is used on the next lines.
        ServiceContainer.getInstance().inject(this)

        RemoteConfig
            .getInstance()
            .setup(applicationContext, getString(R.string.remote_config_id), getString(R.string.remote_config_app_id), 6L * 3600) // 6 hours

        // set the style based on setting
        setTheme(setting.getCurrentTheme().getStyleResId())

        // set the layout
        setContentView(R.layout.activity_main)

        Initializer.initialize(this) {
        }

        setting.addListener(settingListener)


        gameService = GameService.getInstance()
        gameService.attachActivity(this)

        // Needs the layout from setContentView, and must come before initGame and any listener
        // that uses gameView.
        gameView = createGameView()

        localLeaderboard.addListener(leaderboardListener)

        val player = ClassicSoundPlayer(this,false)
        soundPlayer = player
        player.isReady = setting.isSoundEnabled
        player.setVolume(setting.volume)

        // With sound off and servicesChecker ready, loading is skipped; initGame is posted so it runs
        // after onCreate returns.
        if(!player.isReady && servicesChecker.getReady()) {
            Logger.instance.info(TAG,"skip loading sound!!!")
            mainHandler.post { initGame() }
        } else {
            val start = System.currentTimeMillis()

            player.load {
                Logger.instance.debug(TAG, "sound loaded! cost " + (System.currentTimeMillis() - start) + " ms")
                initGame()
            }
        }

        tracker.setEnabled(RemoteConfig.getInstance().getBoolean("enableTrack", true))

        Logger.instance.info(TAG, "$this" + " onCreate() End")
    }

    override fun onDestroy() {
        Logger.instance.info(TAG, "$this" + "onDestroy() Begin")

        // Teardown mirrors onCreate: listeners are removed and the player, view, update check and
        // remote config are released.
        gameService.destroy()

        gameView.release()
        setting.removeListener(settingListener)

        soundPlayer?.release()

        updateChecker?.cancel()

        RemoteConfig.getInstance().release()

        localLeaderboard.removeListener(leaderboardListener)

        super.onDestroy()

        Logger.instance.info(TAG, "$this" + "onDestroy() End")
        if (exitRequested) {
            // Posted, so System.exit runs after onDestroy and super.onDestroy have returned.
            mainHandler.post(this::forceExit)
        }
    }

    private fun getGameServiceId():String {
        return gameService.getPlayerName()
    }

    override fun onPause() {
        Logger.instance.info(TAG, "$this onPause")
        super.onPause()
        // save game progress
        gameView.pause()
        saveGame()
    }

    override fun onResume() {
        Logger.instance.info(TAG, "$this onResume")
        // The game view is resumed before super.onResume.
        gameView.resume()
        super.onResume()
    }

    override fun onStart() {
        Logger.instance.info(TAG, "$this onStart")
        super.onStart()
    }

    override fun onStop() {
        Logger.instance.info(TAG, "$this onStop")
        super.onStop()
    }

    private val updateListener = object: UpdateCheckerListener {

        override fun onUpdateAvailable(info: UpdateInfo?) {
            Logger.instance.info(TAG, "updateChecker.onFinished")
            info?.let { showUpdateDialog(it) }
        }

        override fun onError(message: String?) {}
    }

    private fun tryAutoUpdate() {
        // With the Wi-Fi-only option on and no Wi-Fi connection, no check is made at all.
        if (setting.isAutoCheckUpdateWifiOnly && !AppUtil.isWifiConnected(this)) {
            Logger.instance.error(TAG, "tryAutoUpdate but not wifi connected")
            return
        }

        // The check goes ahead only when servicesChecker reports missing services; otherwise it
        // returns here.
        if(!servicesChecker.isMissingServices()) {
            Logger.instance.debug(TAG, "tryAutoUpdate but not not enabled")
            return
        }

        // The checker is created once and reused, so onDestroy can cancel a running check.
        if(updateChecker == null) {
            updateChecker = AppUtil.createUpdateChecker(this)
        }

        updateChecker?.check(updateListener)
    }

    private fun forceExit() {
        System.exit(0)
        // System.exit should not return; the throw makes sure execution stops here if it does.
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }

    companion object {
        private const val TAG = "PPBallActivity"
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        // These extras open SettingsActivity straight on GamePreferenceFragment, without a header
        // list.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GamePreferenceFragment::class.java.name)
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)

        startActivity(intent)
    }
}
