/*
 * A base class for alert dialogs: show asks the subclass for a fresh dialog, registers this object
 * for cancel and dismiss, and then shows it. Both hooks are empty here, for subclasses to
 * override.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * An AlertDialog built anew each time it is shown over [activity].
 */
abstract class ActivityDialog(val activity: Activity) : DialogInterface.OnCancelListener,
    DialogInterface.OnDismissListener {
    val context: Context
        get() = activity

    fun getString(resId: Int): String = activity.getString(resId)

    abstract fun buildDialog(): AlertDialog

    override fun onCancel(dialog: DialogInterface) {
    }

    override fun onDismiss(dialog: DialogInterface) {
    }

    fun show(): AlertDialog {
        val dialog = buildDialog()
        // The listeners are attached before show, so no dismissal happens unheard.
        dialog.setOnCancelListener(this)
        dialog.setOnDismissListener(this)
        dialog.show()
        return dialog
    }
}
