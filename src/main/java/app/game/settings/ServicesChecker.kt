/*
 * Answers Google Play availability questions using the application context. isSupported needs both
 * Play services and the Play Store, while needsUpdate is true exactly when the Play Store is
 * missing.
 */
package app.game.settings

import android.content.Context
import app.util.AppUtil

class ServicesChecker(context: Context) {
    private val appContext: Context = context.applicationContext
    private val ready: Boolean = false

    val isSupported: Boolean
        get() = AppUtil.isGooglePlayServicesAvailable(appContext) && AppUtil.isPlayStoreInstalled(appContext)


    // 获取就绪状态
    fun getReady(): Boolean {
        return ready
    }

    fun isMissingServices(): Boolean {
        return !AppUtil.isPlayStoreInstalled(appContext)
    }

    fun needsUpdate(): Boolean {
        return isMissingServices()
    }
}
