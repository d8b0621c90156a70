/*
 * Holds the built-in themes in a single instance created on first use. The list is filled once in
 * the constructor, in a fixed order that index-based callers rely on. Index 0 is the fallback
 * theme in GameSettings and the first entry in the theme picker.
 */
package app.game.settings

import android.graphics.Color
import com.calvotro.games.ppball.R

class ThemeRegistry private constructor() {
    private val themes = ArrayList<ThemeInfo>()

    init {
        addDefaultThemes()
    }

    private fun addDefaultThemes() {
        val classic: ThemeInfo = ThemeInfo()

        classic.setName("dark_classic")
        classic.setNameResId(R.string.theme_name_classic)
        classic.setBackgroundColor(-8219969)
        classic.setBackgroundResId(R.drawable.game_view_background_classic)
        classic.setPanelColor(Color.argb(230, 25, 25, 25))
        classic.setDialogColor(Color.argb(230, 0, 0, 0))
        classic.setOverlayColor(Color.argb(200, 0, 0, 0))
        classic.setStyleResId(R.style.AppTheme)
        classic.setOrder(0)

        // Added first, so this is the theme used whenever the stored name matches none.
        themes.add(classic)

        val light: ThemeInfo = ThemeInfo()

        light.setName("light_flat")
        light.setNameResId(R.string.theme_name_light)
        light.setBackgroundColor(Color.WHITE)
        light.setBackgroundResId(R.drawable.game_view_background_light)
        light.setPanelColor(Color.argb(230, 242, 242, 242))
        light.setDialogColor(Color.argb(230, 230, 230, 230))
        light.setOverlayColor(Color.argb(180, 230, 230, 230))
        light.setStyleResId(R.style.AppTheme_Light)
        light.setOrder(1)

        themes.add(light)
    }

    // 找TEMAA
    fun findTheme(name: String): ThemeInfo? {
        for (theme in themes) {
            // Ignores case and returns the first match. Returns null for unknown names, including
            // "".
            if (name.equals(theme.getName(), ignoreCase = true)) {
                return theme
            }
        }
        return null
    }

    // 獲取主題 指定編號
    fun getThemeAt(index: Int): ThemeInfo {
        // Throws IndexOutOfBoundsException for any index outside 0 until getThemeCount().
        return themes.get(index)
    }

    fun getThemeCount(): Int {
        return themes.size
    }

    companion object {
        private var instance: ThemeRegistry? = null

        fun getInstance(): ThemeRegistry {
            // Created on the first call and reused afterwards.
            if (instance == null) {
                instance = ThemeRegistry()
            }
            return instance!!
        }
    }
}
