/*
 * Calls done synchronously before initialize returns, so a caller's code after the call runs after
 * the callback.
 */
package startup

import android.app.Activity

/**
 * Plain stand-in for the start-up services (ads, consent), which are not rebuilt here: it has
 * nothing to initialise and calls back at once.
 */
object Initializer {
    fun initialize(activity: Activity, done: () -> Unit) {
        done()
    }
}
