package app.dialog

import android.app.Activity
import android.app.AlertDialog
import app.util.AppUtil
import com.calvotro.games.ppball.R
import java.util.Calendar

/**
 * The app's name, version and years.
 */
class AboutDialog(activity: Activity) : ActivityDialog(activity) {
    override fun buildDialog(): AlertDialog {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val message = getString(R.string.app_name) + " v" + AppUtil.getVersionName(activity) +
            "\n©2010-" + year + " " + getString(R.string.developer_name)
        return AlertDialog.Builder(activity)
            .setTitle(R.string.about)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
