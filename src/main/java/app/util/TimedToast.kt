package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import java.util.Timer
import java.util.TimerTask

class TimedToast @SuppressLint("ShowToast") constructor(context: Context?, resid: Int) {
    private val toast = Toast.makeText(context, resid, Toast.LENGTH_LONG)
    private val timer = Timer()
    fun cancel2() {
        timer.cancel()
        toast.cancel()
    }

    var isShowing = false
        private set

    /**
     * After cancel2, calling show throws IllegalStateException because Timer.schedule rejects a
     * cancelled timer.
     */
    fun show(duration: Int) {
        toast.show()
        isShowing = true
        // This task runs on the Timer's own thread, not the caller's, so isShowing is reset there.
        timer.schedule(object : TimerTask() {
            override fun run() {
                toast.cancel()
                isShowing = false
            }
        }, duration.toLong())
    }
}
