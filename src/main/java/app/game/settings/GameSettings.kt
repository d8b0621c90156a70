/*
 * Wraps the app's default SharedPreferences. Typed getters read values with fallbacks, and
 * setDefaults writes a full set of defaults on first construction and on reset. A
 * shared-preference listener turns key changes into callbacks on registered GameSettingsListener
 * objects. Those callbacks flow only while setListening(true) is in effect, and setSoundEnabled
 * notifies directly otherwise. An "inited" flag in the preferences records that defaults were
 * written, so later instances keep the stored values.
 */
package app.game.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.preference.PreferenceManager
import app.leaderboard.Hiscore
import java.util.LinkedList

class GameSettings(context: Context?) {
    private var context: Context? = null
    private val prefs: SharedPreferences
    /**
     * Callbacks run in insertion order. Duplicates are allowed, and each removeListener call
     * removes only one occurrence.
     */
    private val listeners = LinkedList<GameSettingsListener>()
    /**
     * Tracks whether the listener is registered, so setListening can skip redundant calls.
     */
    private var listening = false
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and a
     * listener that is not referenced elsewhere could be collected and stop firing.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        this.onPreferenceChanged(
            prefs,
            key
        )
    }

    init {
        require(context != null) { "activity null" }
        check(this.context == null) { "GameSetting already inited" }
        this.context = context
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context)
        // On first run there is no "inited" key, so defaults are written once; setDefaults then
        // sets the key to true.
        val initialized = prefs.getBoolean("inited", false)
        if (!initialized) {
            setDefaults()
        }
    }

    fun getCurrentTheme(): ThemeInfo {
        val themeRegistry = ThemeRegistry.getInstance()
        val currentThemeName = getThemeName()
        // Example: the default theme value "" matches no registered name, so the first registered
        // theme is returned.
        var theme = themeRegistry.findTheme(currentThemeName)
        if (theme == null) {
            theme = themeRegistry.getThemeAt(0)
        }
        return theme
    }

    fun incrementSharedTimes() {
        // Counts up from 0 when the key is absent. apply updates the in-memory value at once, so
        // the next read sees the new count.
        var sharedTimes = PreferenceManager.getDefaultSharedPreferences(
            context
        ).getInt("shared_times", 0)
        sharedTimes++
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(
            "shared_times",
            sharedTimes
        ).apply()
    }

    fun clearPlayerInfo() {
        prefs.edit().remove("player_name")
            .remove("player_score")
            .apply()
    }

    fun getPlayerInfo(): Hiscore {
        val info: Hiscore = Hiscore()
        // Missing entries give an empty name and a score of 0, as after clearPlayerInfo.
        info.playerName = prefs.getString("player_name", "")
        info.score = prefs.getInt("player_score", 0)
        return info
    }

    /** Kept by the earlier settings screen while it is in front. */
    var foreground = false

    fun isAdFree(): Boolean = prefs.getBoolean("disable_ad", false)

    val ballPlacementMethod: String
        get() {
            // Falls back to "slide", the same value that setDefaults writes.
            return prefs.getString(PREF_PLACE_BALL_METHOD, "slide")!!
        }

    val volume: Int
        get() {
            // The fallback of 50 matches the value in setDefaults.
            return prefs.getInt(PREF_VOLUME, 50)
        }

    val isAutoCheckUpdateWifiOnly: Boolean
        get() {
            return prefs.getBoolean(
                PREF_AUTO_CHECK_UPDATE_WIFI_ONLY,
                false
            )
        }

    val isSoundEnabled: Boolean
        get() {
            return prefs.getBoolean(PREF_SOUND_ENABLED, true)
        }

    val isWallpaperAsBackground: Boolean
        get() {
            return prefs.getBoolean("wallpaper_as_bk", false)
        }

    fun setListening(listen: Boolean) {
        // Registers or unregisters only when the state actually changes.
        if (listening != listen) {
            if (listen) {
                prefs.registerOnSharedPreferenceChangeListener(listener)
            } else {
                prefs.unregisterOnSharedPreferenceChangeListener(listener)
            }
            listening = listen
        }
    }

    fun setSoundEnabled(enabled: Boolean) {
        prefs.edit()
            .putBoolean(PREF_SOUND_ENABLED, enabled)
            .apply()
        // While listening, the preference change itself notifies the listeners.
        if (!listening) notifySoundChanged()
    }

    private fun getThemeName(): String {
        return prefs.getString("theme", "")!!
    }

    fun addListener(listener: GameSettingsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: GameSettingsListener) {
        listeners.remove(listener)
    }

    private fun notifyThemeChanged() {
        for (listener in listeners) {
            listener.onThemeChanged()
        }
    }

    private fun notifySoundChanged() {
        for (listener in listeners) {
            listener.onSoundChanged()
        }
    }

    private fun notifyBallPlacementChanged() {
        for (listener in listeners) {
            listener.onBallPlacementChanged()
        }
    }

    private fun notifyGridColor0Changed() {
        for (listener in listeners) {
            listener.onGridColor0Changed()
        }
    }

    private fun notifyGridColor1Changed() {
        for (listener in listeners) {
            listener.onGridColor1Changed()
        }
    }

    private fun notifyBackgroundChanged() {
        for (listener in listeners) {
            listener.onBackgroundChanged()
        }
    }

    private fun notifyVolumeChanged() {
        for (listener in listeners) {
            listener.onVolumeChanged()
        }
    }

    private fun onPreferenceChanged(prefs: SharedPreferences, key: String) {
        this.onPreferenceKeyChanged(prefs, key)
    }

    private fun onPreferenceKeyChanged(prefs: SharedPreferences, key: String) {
        // Keys not listed here, such as "disable_ad" or "shared_times", fire no callback. A change
        // to "wallpaper_as_bk" is reported as a theme change.
        when (key) {
            PREF_SOUND_ENABLED -> this.notifySoundChanged()

            PREF_PLACE_BALL_METHOD -> this.notifyBallPlacementChanged()

            "wallpaper_as_bk", "theme" -> this.notifyThemeChanged()

            "backgroundcolor" -> this.notifyBackgroundChanged()

            PREF_GRIDCOLOR0 -> this.notifyGridColor0Changed()

            PREF_GRIDCOLOR1 -> this.notifyGridColor1Changed()

            PREF_VOLUME -> this.notifyVolumeChanged()
        }
    }

    fun resetDefaults() {
        // Rewrites every default in one apply. While listening, the resulting changes reach the
        // listeners through onPreferenceKeyChanged.
        setDefaults()
    }

    // 回復成預設值
    private fun setDefaults() {
        // All values go through one editor batch that includes "inited", so the defaults and the
        // flag are applied together.
        prefs.edit()
            .putInt(PREF_VOLUME, 50)
            .putBoolean(PREF_SOUND_ENABLED, true)
            .putBoolean("disable_ad", false)
            .putInt("shared_times", 0)
            .putString(PREF_PLACE_BALL_METHOD, "slide")
            .putString("theme", "")
            .putInt("backgroundcolor", -8219969)
            .putInt(PREF_GRIDCOLOR0, -14671840)
            .putInt(PREF_GRIDCOLOR1, Color.BLACK)
            .putBoolean(
                "auto_check_update",
                true
            )
            .putBoolean(
                PREF_AUTO_CHECK_UPDATE_WIFI_ONLY,
                false
            )
            .putInt("no_whats_new_rev", 0)
            .putBoolean(
                "promote_v2",
                true
            )
            .putLong("last_check_update_time", 0)
            .putBoolean(
                "wallpaper_as_bk",
                false
            )
            .putBoolean("inited", true)
            .apply()
    }

    companion object {
        private const val PREF_PLACE_BALL_METHOD = "place_ball_method"
        private const val PREF_VOLUME = "volume"
        private const val PREF_SOUND_ENABLED = "enable_sound"
        private const val PREF_AUTO_CHECK_UPDATE_WIFI_ONLY =
            "auto_check_update_wifi_only"
        private const val PREF_GRIDCOLOR0 = "gridcolor0"
        private const val PREF_GRIDCOLOR1 = "gridcolor1"
    }
}
