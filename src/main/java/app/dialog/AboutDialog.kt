/*
 * Builds the About alert, taking its message from GamePreferenceFragment.buildAboutSummary so that
 * the settings screen and this dialog show the same text.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import app.game.settings.GamePreferenceFragment
import com.calvotro.games.ppball.R

/**
 * The app's name, version and years.
 */
class AboutDialog(activity: Activity) : ActivityDialog(activity) {
    override fun buildDialog(): AlertDialog {
        // OK has a null listener, so it only dismisses.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.about)
            .setMessage(GamePreferenceFragment.buildAboutSummary(activity))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
