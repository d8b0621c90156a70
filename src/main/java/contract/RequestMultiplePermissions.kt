/*
 * Requests a set of runtime permissions through an Intent that carries their names. When every
 * permission is already held, it answers without launching anything. The returned result is parsed
 * into a map from each permission name to whether it was granted. A failed or incomplete result
 * becomes an empty map.
 */
package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import contract.ActivityResultContract.SynchronousResult

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    companion object {
        fun buildRequestIntent(input: Array<out String>) = Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    public override fun createIntent(
        context: Context,
        input: Array<String>
    ): Intent = buildRequestIntent(input)

    public override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request needs no dialog, so it is answered at once with an empty map.
        if (input.isEmpty()) return SynchronousResult(mapOf())
        val grantedPermissions = input.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        // Only the all-granted case is answered synchronously, with every name mapped to true; if
        // even one permission is missing, null is returned.
        return if (grantedPermissions) {
            SynchronousResult(input.associateWith { true })
        } else null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        if (resultCode != Activity.RESULT_OK) return mapOf()
        if (intent == null) return mapOf()

        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return mapOf()

        val result: MutableList<Boolean> = ArrayList(grantResults.size)
        for (element in grantResults) {
            result.add(element == PackageManager.PERMISSION_GRANTED)
        }
        // zip stops at the shorter list, so names without a matching grant code are dropped; for
        // example, three names and two codes give a two-entry map.
        return permissions.toList().zip(result).toMap()
    }
}
