/*
 * Provides stateless helpers around an Android Context: the app's own version data, Wi-Fi state,
 * an UpdateChecker built from version and device id, Google Play Services and Play Store presence,
 * bounded random integers and a screen-size check. Package lookups that fail are logged through
 * Logger and fall back to a default (0, "unknown" or false) rather than throwing. A null context
 * still throws NullPointerException through the !! operators. The only shared state is the Random
 * behind the two random methods.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.provider.Settings
import app.update.UpdateChecker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Locale
import java.util.Random

object AppUtil {
    private val random = Random()
    /**
     * Reads versionCode for the app's own package and returns 0 if the lookup fails.
     */
    fun getVersionCode(context: Context?): Int {
        var versionCode = 0
        try {
            versionCode = context!!.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error("Util", "getVersionCode error:" + e.message)
            e.printStackTrace()
        }
        return versionCode
    }



    /**
     * Works like getVersionCode but returns versionName, with "unknown" when the lookup fails.
     */
    fun getVersionName(context: Context?): String {
        var versionName = "unknown"
        try {
            versionName = context!!.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error("Util", "getVersionCode error:" + e.message)
            e.printStackTrace()
        }
        return versionName
    }

    /**
     * Returns true only when the active network is Wi-Fi and connected, and returns false when
     * there is no active network. Both outcomes log through Logger.error, which prints at every
     * level up to 3.
     */
    fun isWifiConnected(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeInfo = connMgr.activeNetworkInfo
        if (activeInfo == null) {
            Logger.error("Util", "actNetworkInfo Null")
            return false
        }
        Logger.error("Util", "ActiveNetwork Type:" + activeInfo.type + " State:" + activeInfo.state)
        return activeInfo.type == ConnectivityManager.TYPE_WIFI && activeInfo.isConnected
    }

    /**
     * Uses the same version lookup as getVersionCode, but keyed by the application context's
     * package name. On failure the builder receives 0.
     */
    fun createUpdateChecker(context: Context?): UpdateChecker {
        var versionCode = 0
        try {
            versionCode = context!!.packageManager
                    .getPackageInfo(context.applicationContext.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.error("Util", "getVersionCode error:" + e.message)
            e.printStackTrace()
        }
        // The ANDROID_ID secure setting is passed to the builder as the device id.
        val androidId = Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
        // The channel string is uppercased with the default locale, giving GOOGLEPLAY.
        return UpdateChecker.Builder()
                .setAppId(context.applicationContext.packageName)
                .setVersionCode(versionCode)
                .setDeviceId(androidId)
                .setChannel("googlePlay".uppercase(Locale.getDefault()))
                .build()
    }


    /**
     * Starts from whether the com.google.android.gms package is installed, then lets the reported
     * Play Services status override that. For example, installed with SERVICE_DISABLED returns
     * false, and not installed with SERVICE_UPDATING returns true.
     */
    fun isGooglePlayServicesAvailable(context: Context?): Boolean {
        val packageInstalled =
                isPackageInstalled("com.google.android.gms", context)
        var result = packageInstalled
        val googleAPI =
                GoogleApiAvailability.getInstance()
        val ret =
                googleAPI.isGooglePlayServicesAvailable(context!!)
        // describeStatus turns the numeric status into its constant name for the log line.
        val params = String.format("isGooglePlayServicesAvailable result=%s,isPackageInstalled=%s", describeStatus(ret), packageInstalled)
        Logger.error("Util", params)
        // Other statuses fall back to whether the package is installed
        when (ret) {
            ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_INVALID -> result = false
            ConnectionResult.SERVICE_UPDATING -> result = true
        }
        return result
    }

    /**
     * Returns a value in the inclusive range min..max. nextInt() % span lies between -(span-1) and
     * span-1, and abs folds that into 0..span-1. Example: min 3, max 5 gives span 3; a draw of -7
     * gives -7 % 3 = -1, abs gives 1, and the result is 4. Throws Error, not an Exception, when
     * max < min.
     */
    fun randomInt(min: Int, max: Int): Int {
        if (max < min) throw Error("invalid parameters")
        return min + Math.abs(random.nextInt() % (max - min + 1))
    }

    /**
     * Redraws until the result differs from except. The guard rejects the only range in which
     * except is the sole possible value. If except lies outside min..max, the first draw is
     * returned.
     */
    fun randomIntExcept(min: Int, max: Int, except: Int): Int {
        if (min == max && min == except) {
            throw Error("invalid parameter")
        }
        var ret: Int
        do {
            ret = randomInt(min, max)
        } while (ret == except)
        return ret
    }

    /**
     * Unlisted codes keep their number, for example 99 becomes UNKNOWN_ERROR_CODE(99).
     */
    private fun describeStatus(status: Int): String {
        var status_desc: String
        when (status) {
            ConnectionResult.SUCCESS -> status_desc = "SUCCESS"
            ConnectionResult.SERVICE_MISSING -> status_desc = "SERVICE_MISSING"
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> status_desc = "SERVICE_VERSION_UPDATE_REQUIRED"
            ConnectionResult.SERVICE_DISABLED -> status_desc = "SERVICE_DISABLED"
            ConnectionResult.SIGN_IN_REQUIRED -> status_desc = "SIGN_IN_REQUIRED"
            ConnectionResult.INVALID_ACCOUNT -> status_desc = "INVALID_ACCOUNT"
            ConnectionResult.RESOLUTION_REQUIRED -> status_desc = "RESOLUTION_REQUIRED"
            ConnectionResult.NETWORK_ERROR -> status_desc = "NETWORK_ERROR"
            ConnectionResult.INTERNAL_ERROR -> status_desc = "INTERNAL_ERROR"
            ConnectionResult.SERVICE_INVALID -> status_desc = "SERVICE_INVALID"
            ConnectionResult.DEVELOPER_ERROR -> status_desc = "DEVELOPER_ERROR"
            ConnectionResult.LICENSE_CHECK_FAILED -> status_desc = "LICENSE_CHECK_FAILED"
            ConnectionResult.CANCELED -> status_desc = "CANCELED"
            ConnectionResult.TIMEOUT -> status_desc = "TIMEOUT"
            ConnectionResult.INTERRUPTED -> status_desc = "INTERRUPTED"
            ConnectionResult.API_UNAVAILABLE -> status_desc = "API_UNAVAILABLE"
            ConnectionResult.SIGN_IN_FAILED -> status_desc = "SIGN_IN_FAILED"
            ConnectionResult.SERVICE_UPDATING -> status_desc = "SERVICE_UPDATING"
            ConnectionResult.SERVICE_MISSING_PERMISSION -> status_desc = "SERVICE_MISSING_PERMISSION"
            ConnectionResult.RESTRICTED_PROFILE -> status_desc = "RESTRICTED_PROFILE"
            ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED -> status_desc = "DRIVE_EXTERNAL_STORAGE_REQUIRED"
            ConnectionResult.UNKNOWN -> status_desc = "UNKNOWN"
            else -> status_desc = "UNKNOWN_ERROR_CODE($status)"
        }
        return status_desc
    }

    /**
     * Returns true when the package manager finds packageName and false on NameNotFoundException.
     * A null packageName or context throws NullPointerException instead.
     */
    fun isPackageInstalled(packageName: String?, context: Context?): Boolean {
        var isInstalled = false
        try {
            val packageManager = context!!.packageManager
            val info = packageManager.getPackageInfo(packageName!!, 0)
            Logger.info("Util", "Google Play Store installed version: " + info.versionName)
            isInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return isInstalled
    }
    /**
     * com.android.vending is the Play Store's package name.
     */
    fun isPlayStoreInstalled(context: Context?): Boolean {
        return isPackageInstalled("com.android.vending", context)
    }

    // 方法判断app运行的手机是平板还是普通的智能终端
    fun isLargeScreen(context: Context): Boolean {
        // Masks out the size bits of screenLayout. The size constants rise from small to xlarge,
        // so both LARGE and XLARGE count as a large screen.
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
