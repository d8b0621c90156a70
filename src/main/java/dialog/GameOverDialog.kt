/*
 * A DialogFragment shown when a game ends. It is made through newInstance, so the score travels in
 * the arguments Bundle and survives the fragment being recreated. It must be hosted by
 * PPBallActivity: New game calls its restartGame, and Share starts a text chooser from that
 * activity under REQUEST_SHARE.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.calvotro.games.ppball.PPBallActivity
import com.calvotro.games.ppball.R

/**
 * Shows the final score and offers a new game or a share of the app.
 */
class GameOverDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws a ClassCastException under any other activity.
        val activity = requireActivity() as PPBallActivity
        // requireArguments throws when the fragment was made without newInstance.
        val score = requireArguments().getInt(ARG_SCORE)
        return AlertDialog.Builder(activity)
            .setTitle(R.string.game_over)
            .setMessage(getString(R.string.game_over_score, score))
            .setPositiveButton(R.string.new_game) { _, _ -> activity.restartGame() }
            .setNeutralButton(R.string.share) { _, _ ->
                val text = getString(R.string.share_text, getString(R.string.app_name))
                // The share text names the app through the app_name string.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                // Started by the activity, whose onActivityResult counts REQUEST_SHARE as a share.
                activity.startActivityForResult(Intent.createChooser(send, null), REQUEST_SHARE)
            }
            .setNegativeButton(R.string.button_text_close, null)
            .create()
    }

    companion object {
        private const val ARG_SCORE = "score"
        const val REQUEST_SHARE = 1

        fun newInstance(score: Int): GameOverDialog {
            val dialog = GameOverDialog()
            dialog.arguments = Bundle().apply { putInt(ARG_SCORE, score) }
            return dialog
        }
    }
}
