package app.gameservices

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Empty implementation of most ActivityLifecycleCallbacks.
 *
 * This class exists so you can override the callbacks you need;
 * onActivityStarted and onActivityStopped are left to the subclass.
 */
abstract class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {

    /**
     * Started and stopped are not overridden, so a concrete subclass must supply both. All other
     * callbacks do nothing.
     */
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        //Override if implementing this interface
    }

    override fun onActivityResumed(activity: Activity) {
        //Override if implementing this interface
    }

    override fun onActivityPaused(activity: Activity) {
        //Override if implementing this interface
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        //Override if implementing this interface
    }

    override fun onActivityDestroyed(activity: Activity) {
        //Override if implementing this interface
    }
}
