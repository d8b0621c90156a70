package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import java.util.Timer
import java.util.TimerTask

class TimedToast @SuppressLint("ShowToast") constructor(context: Context?, resid: Int) {
    private val toast = Toast.makeText(context, resid, Toast.LENGTH_LONG)
    private val timer = Timer()
    private var hideTask: TimerTask? = null
    fun cancel() {
        timer.cancel()
        toast.cancel()
    }

    @Volatile
    var isShowing = false
        private set

    /**
     * After cancel, calling show throws IllegalStateException because Timer.schedule rejects a
     * cancelled timer.
     */
    fun show(duration: Int) {
        // A new show replaces the hiding of an earlier one that has not run yet.
        hideTask?.cancel()
        toast.show()
        isShowing = true
        // This task runs on the Timer's own thread, not the caller's, so isShowing is reset there.
        hideTask = object : TimerTask() {
            override fun run() {
                toast.cancel()
                isShowing = false
            }
        }.also { timer.schedule(it, duration.toLong()) }
    }
}
