/*
 * Robolectric tests that open the settings screen from the running game's menu and check that each
 * preference reaches the game or its stores. Helpers read the shared settings and leaderboard from
 * the service container, reproduce a list choice, press dialog buttons and read the game view's
 * private theme. Each button press runs 16 frames before the next assertion, and opening the
 * settings runs them before the fragment lookup.
 */
package app.game.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.provider.Settings
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import app.di.ServiceContainer
import app.leaderboard.Hiscore
import app.leaderboard.LeaderboardRepository
import ballgame.view.Ball
import com.calvotro.games.ppball.PPBallActivity
import com.calvotro.games.ppball.R
import com.calvotro.games.ppball.SettingsActivity
import com.calvotro.games.ppball.ShadowWallpaperManager
import com.calvotro.games.ppball.gameview.PPBallGameView
import com.calvotro.games.ppball.latestDialog
import com.calvotro.games.ppball.menu
import com.calvotro.games.ppball.runFrames
import com.calvotro.games.ppball.startGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each read asks the container again.
     */
    private val settings get() = ServiceContainer.getInstance().get(GameSettings::class.java)!!
    private val leaderboard get() = ServiceContainer.getInstance().get(LeaderboardRepository::class.java)!!
    private lateinit var game: PPBallActivity

    init {
        // Sets a device id before any activity is built in a test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    /** Starts the game, then opens the settings screen from its menu. */
    private fun openSettings(): GamePreferenceFragment {
        game = startGame().first
        menu(game, R.id.menu_settings)
        // The menu item starts the settings activity; its intent is taken from the game and built
        // with Robolectric.
        val intent = shadowOf(game).nextStartedActivity
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        runFrames(16)
        // The cast fails the test if the settings container holds another kind of fragment.
        return screen.supportFragmentManager.findFragmentById(R.id.settings) as GamePreferenceFragment
    }

    private fun <T : Preference> GamePreferenceFragment.pref(key: String) = findPreference<T>(key)!!

    /** What the preference's own dialog does when the player picks [value]. */
    private fun ListPreference.choose(value: String) {
        // A refused change leaves the old value, and the listener sees the new value before it is
        // stored.
        if (callChangeListener(value)) this.value = value
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        runFrames(16)
    }

    /**
     * Reads the private theme field by reflection, so renaming that field breaks these tests.
     */
    private fun gameTheme() = PPBallGameView::class.java.getDeclaredField("theme")
        .apply { isAccessible = true }.get(game.findViewById(R.id.gameview)) as ThemeInfo

    @Test
    fun choosingAThemeFromTheMainMenuRethemesTheGame() {
        val screen = openSettings()
        val theme = screen.pref<ListPreference>("theme")
        assertEquals(app.getString(R.string.pref_sel_theme_summary, "Classic"), theme.summary)
        // The summary shows the entry's display name, so light_flat appears as Light.
        theme.choose("light_flat")
        assertEquals(app.getString(R.string.pref_sel_theme_summary, "Light"), theme.summary)
        assertEquals(app.getString(R.string.pref_sel_theme_changed_hint), ShadowToast.getTextOfLatestToast())
        assertEquals("light_flat", gameTheme().getName())
    }

    @Test
    fun theWallpaperSettingPutsTheWallpaperBehindTheBoardAndBack() {
        val screen = openSettings()
        val view = game.findViewById<PPBallGameView>(R.id.gameview)
        screen.pref<CheckBoxPreference>("wallpaper_as_bk").performClick()
        // The background becomes a layer list whose first layer is the wallpaper bitmap from the
        // shadow wallpaper manager.
        val wallpaper = (view.background as LayerDrawable).getDrawable(0) as BitmapDrawable
        assertEquals(ShadowWallpaperManager.COLOR, wallpaper.bitmap.getPixel(0, 0))
        // As drawn, the wallpaper keeps its own shape and covers the whole view.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        // The bounds are read only after the draw above.
        val drawn = wallpaper.bounds
        // Width over height must be 0.5625 (90/160) within 0.01, so the image is scaled uniformly
        // rather than stretched to the view.
        assertEquals(90f / 160, drawn.width().toFloat() / drawn.height(), 0.01f)
        // Containing the whole view rect means the scaled image reaches every edge, even if it
        // overflows one axis.
        assertTrue(drawn.contains(Rect(0, 0, view.width, view.height)))
        screen.pref<CheckBoxPreference>("wallpaper_as_bk").performClick()
        // Turning the setting off again restores the classic theme's resource background.
        assertEquals(R.drawable.game_view_background_classic, shadowOf(view.background).createdFromResId)
    }

    @Test
    fun ballPlacementAndVolumeReachTheGame() {
        val screen = openSettings()
        // Grow placement clears Ball's static useRectSize flag, which is read by reflection with a
        // null receiver because it is static.
        screen.pref<ListPreference>("place_ball_method").choose("grow")
        val rectSize = Ball::class.java.getDeclaredField("useRectSize").apply { isAccessible = true }
        assertFalse(rectSize.getBoolean(null))
        screen.pref<SeekBarPreference>("volume").value = 80
        val player = PPBallActivity::class.java.getDeclaredField("soundPlayer").apply { isAccessible = true }.get(game)
        val volume = player.javaClass.getDeclaredField("volume").apply { isAccessible = true }
        // 80 out of 100 reaches the activity's sound player as 0.8, read from its private volume
        // field.
        assertEquals(0.8f, volume.getFloat(player), 0.001f)
    }

    @Test
    fun resetDefaultsAsksFirstThenRestoresThem() {
        val screen = openSettings()
        screen.pref<SeekBarPreference>("volume").value = 80
        screen.pref<Preference>("reset_default_dialog").performClick()
        // On this dialog the positive button leaves the settings alone, so volume is still 80.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(80, settings.volume)
        screen.pref<Preference>("reset_default_dialog").performClick()
        // The negative button performs the reset, and volume falls back to its default of 50.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(50, settings.volume)
    }

    @Test
    fun theLocalHighScoresShowTheTableAndCanBeReset() {
        val screen = openSettings()
        screen.pref<Preference>("view_local_high_scores").performClick()
        val empty = shadowOf(latestDialog())
        // With no scores, the dialog shows only a message and hides the negative button.
        assertEquals(app.getString(R.string.dialog_msg_no_record), empty.message)
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)

        // Two scores, one with an empty name, so the table shows both a real name and the
        // placeholder.
        leaderboard.insertScore(Hiscore("Ann", 90))
        leaderboard.insertScore(Hiscore("", 40))
        screen.pref<Preference>("view_local_high_scores").performClick()
        val table = shadowOf(latestDialog()).view as TableLayout
        // One row per score, highest first; column 0 holds the score and column 1 the name.
        assertEquals(2, table.childCount)
        val rows = (0 until 2).map { table.getChildAt(it) as android.widget.TableRow }
        assertEquals("90", (rows[0].getChildAt(0) as TextView).text)
        // An empty player name is shown as the no-name string.
        assertEquals(app.getString(R.string.player_no_name), (rows[1].getChildAt(1) as TextView).text)
        // Negative opens a further dialog, whose positive button clears the board; the empty
        // message then returns.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, leaderboard.count())
        assertEquals(app.getString(R.string.dialog_msg_no_record), shadowOf(latestDialog()).message)
    }

    @Test
    fun aboutShowsTheVersionAndSignInIsGoneWithoutPlayServices() {
        val screen = openSettings()
        // Without the games services, the sign-in preference is removed from the screen, so the
        // lookup finds nothing.
        assertNull(screen.findPreference<Preference>("google_play_service_settings"))
        screen.pref<Preference>("about").performClick()
        val about = shadowOf(latestDialog()).message.toString()
        assertTrue(about, about.startsWith("PP Ball v1.0\n©2010-"))
        assertTrue(about.endsWith(app.getString(R.string.developer_name)))
        assertEquals(View.VISIBLE, latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).visibility)
    }
}
