/*
 * Presents details of an available update, with a button that opens its download URL.
 * setUpdateInfo must be given a non-null value before buildDialog runs, because buildDialog reads
 * updateInfo with !!. The analytics field is filled by ServiceContainer.inject in init, and each
 * button sends one update_alert_button event. Because of setCancelable(false), the user can only
 * leave through the two buttons.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import analytics.Analytics
import app.di.Inject
import app.di.ServiceContainer
import app.update.UpdateInfo
import com.calvotro.games.ppball.R
import java.text.DateFormat

class UpdateDialog(activity: Activity) : ActivityDialog(activity) {
	@Inject
	private var analytics: Analytics? = null

	private var updateInfo: UpdateInfo? = null

	init {
		ServiceContainer.getInstance().inject(this)
	}

	override fun onCancel(dialog: DialogInterface) {
	}

	override fun onDismiss(dialogInterface: DialogInterface) {
	}

	override fun buildDialog(): AlertDialog {
		// This shared placeholder is used when the release date is null or the file size is not
		// positive.
		val unknownStr = activity.resources.getString(R.string.alert_update_unknown)
		val info = updateInfo!!
		val releaseDate = info.releaseDate?.let {
			DateFormat.getDateInstance().format(it)
		} ?: unknownStr
		// A size of 0 or less counts as unknown; a positive byte count is turned into a readable
		// size string by Formatter.
		val fileSize = if (info.fileSize > 0L) Formatter.formatFileSize(activity, info.fileSize) else unknownStr
		val message = with(activity.resources) {
			getString(R.string.alert_update_info_format_4args,
				info.versionName,
				releaseDate,
				fileSize,
				info.description)
		}
		val downloadUrl = info.downloadUrl
		return AlertDialog.Builder(activity)
			.setTitle(R.string.alert_title_new_version)
			.setMessage(message)
			.setPositiveButton(R.string.alert_update_go_download) { _, _ ->
				val uri = Uri.parse(downloadUrl)
				val intent = Intent(Intent.ACTION_VIEW, uri)
				activity.startActivity(intent)
				analytics!!.track("update_alert_button", "download")
			}
			.setNegativeButton(R.string.alert_update_later) { _, _ ->
				analytics!!.track("update_alert_button", "later")
			}
			.setCancelable(false)
			.create()
	}

	/**
	 * Returns this so calls can chain, as in UpdateDialog(activity).setUpdateInfo(info).
	 */
	fun setUpdateInfo(info: UpdateInfo?): UpdateDialog {
		updateInfo = info
		return this
	}
}
