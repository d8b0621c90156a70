/*
 * Shows the leaderboard in an alert dialog, either as a score, name and date table or as a
 * no-record message when the repository is empty. buildDialog looks up LeaderboardRepository from
 * ServiceContainer each time it runs. It copies the layout params of the inflated template row
 * into one new row per entry, then drops the template. A reset button is offered only when entries
 * exist, and it leads to a confirmation whose two buttons both open a new HiScoreDialog.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.di.ServiceContainer
import app.leaderboard.LeaderboardRepository
import com.calvotro.games.ppball.R
import java.text.DateFormat
import java.util.Locale

class HiScoreDialog(activity: Activity) : ActivityDialog(activity) {
	override fun onCancel(dialog: DialogInterface) {
	}

	override fun onDismiss(dialogInterface: DialogInterface) {
	}

	/**
	 * Both buttons end in reopen, so the user always returns to a high score list; after OK that
	 * list is built from the just-reset repository.
	 */
	private fun showResetConfirm() {
		AlertDialog.Builder(activity)
			.setTitle(R.string.dialog_title_reset_hiscores)
			.setMessage(R.string.dlg_reset_hi_score_msg)
			.setPositiveButton(android.R.string.ok) { _, _ ->
				ServiceContainer.getInstance().get(LeaderboardRepository::class.java)!!.reset()
				reopen()
			}
			.setNegativeButton(android.R.string.cancel) { _, _ ->
				reopen()
			}
			.show()
	}

	override fun buildDialog(): AlertDialog {
		val builder = AlertDialog.Builder(activity)
		builder.setTitle(R.string.dialog_title_hiscores)

		val leaderboardRepository = ServiceContainer.getInstance().get(LeaderboardRepository::class.java)!!

		if (leaderboardRepository.getAll().isNotEmpty()) {
			val table = View.inflate(activity, R.layout.high_scores, null) as TableLayout
			val templateRow = table.findViewById<TableRow>(R.id.score_row)
			for (hiscore in leaderboardRepository.getAll()) {
				val row = TableRow(context).apply {
					layoutParams = templateRow.layoutParams
				}
				val scoreTextView = TextView(context)
				// Locale.US keeps the digits ASCII and ungrouped on every device, so a score of
				// 12345 shows as 12345.
				scoreTextView.text = String.format(Locale.US, "%d", hiscore.score)
				row.addView(scoreTextView, 0)
				val nameTextView = TextView(context)
				// An empty name falls back to the player_no_name string.
				nameTextView.text = hiscore.playerName!!.takeIf { it.isNotEmpty() } ?: getString(R.string.player_no_name)
				row.addView(nameTextView, 1)
				val dateTextView = TextView(context)
				dateTextView.text = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(hiscore.submitDate)
				row.addView(dateTextView, 2)
				table.addView(row)
			}
			// the template row only supplies the layout params
			table.removeView(templateRow)
			builder.setView(table)
		} else {
			builder.setMessage(R.string.dialog_msg_no_record)
		}
		builder.setPositiveButton(R.string.button_text_close) { _, _ ->
		}
		// The repository is looked up again here; with zero entries the dialog offers only Close.
		if (ServiceContainer.getInstance().get(LeaderboardRepository::class.java)!!.count() > 0) {
			builder.setNegativeButton(R.string.button_text_reset_hiscores) { _, _ ->
				showResetConfirm()
			}
		}
		return builder.create()
	}

	private fun reopen() {
		HiScoreDialog(activity).show()
	}
}
