/*
 * Implements Analytics by writing each logEvent or track call to Logger under the Analytics tag,
 * prefixed with event or track.
 */
package analytics

import android.content.Context
import app.util.Logger

/**
 * Plain stand-in for the analytics service, which is not rebuilt here: while enabled, each event
 * goes to the app's Logger.
 */
class AnalyticsImpl(context: Context) : Analytics {
    /**
     * Starts true, so calls are logged until setEnabled(false) is called.
     */
    private var enabled = true

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun logEvent(category: String, action: String) {
        if (enabled) Logger.info("Analytics", "event $category: $action")
    }

    override fun track(category: String, action: String) {
        if (enabled) Logger.info("Analytics", "track $category: $action")
    }
}
