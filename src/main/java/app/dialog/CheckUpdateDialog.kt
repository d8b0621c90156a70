/*
 * Shows a running message with Cancel while an UpdateChecker works, and reacts to its callbacks.
 * buildDialog both creates the dialog and starts the check, keeping both so that the callbacks can
 * dismiss the dialog and onDismiss can cancel the checker. Each outcome dismisses the running
 * dialog and then opens a fresh one.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import app.update.UpdateChecker
import app.update.UpdateCheckerListener
import app.update.UpdateInfo
import app.util.AppUtil
import com.calvotro.games.ppball.R

/**
 * Runs the update check while it shows, then shows its outcome: UpdateDialog for a newer version,
 * else that this version is the latest, or the error.
 */
class CheckUpdateDialog(activity: Activity) : ActivityDialog(activity), UpdateCheckerListener {
    private var checker: UpdateChecker? = null
    private var dialog: AlertDialog? = null

    override fun buildDialog(): AlertDialog {
        val built = AlertDialog.Builder(activity)
            .setMessage(R.string.check_update_running)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Kept before check starts, so a callback that arrives at once can still dismiss it.
        dialog = built
        checker = AppUtil.createUpdateChecker(activity).also { it.check(this) }
        return built
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every dismissal, including the one a callback triggers, so cancel is also called
        // after the check has finished.
        checker?.cancel()
    }

    override fun onUpdateAvailable(info: UpdateInfo?) {
        dialog?.dismiss()
        // A null info means no newer version was found.
        if (info != null) {
            UpdateDialog(activity).setUpdateInfo(info).show()
        } else {
            showMessage(getString(R.string.check_update_latest))
        }
    }

    override fun onError(message: String?) {
        dialog?.dismiss()
        // The checker's message fills the placeholder in the error string.
        showMessage(activity.getString(R.string.check_update_error, message))
    }

    private fun showMessage(message: String) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
