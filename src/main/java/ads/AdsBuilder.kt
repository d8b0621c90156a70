/*
 * A fluent builder: each setter stores its value and returns the same instance, so setActivity and
 * setContainerId chain before build.
 */
package ads

import android.app.Activity

/**
 * Plain stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
class AdsBuilder {
    private var activity: Activity? = null
    private var containerId = 0

    fun setActivity(activity: Activity): AdsBuilder {
        this.activity = activity
        return this
    }

    fun setContainerId(containerId: Int): AdsBuilder {
        this.containerId = containerId
        return this
    }

    fun build() {
    }
}
