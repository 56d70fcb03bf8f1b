/*
 * Implements a permission-request contract. createIntent packs the requested names into a
 * REQUEST_PERMISSIONS intent. getSynchronousResult lets a caller skip launching that intent when
 * every permission is already held. parseResult turns the returned parallel arrays of names and
 * grant codes into a map from name to granted. The overridden members only forward to
 * createPermissionsIntent and getResultIfAllGranted, and the companion builds the intent from the
 * names alone.
 */
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createPermissionsIntent(context, input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): ActivityResultContract.SynchronousResult<Map<String, Boolean>>? {
        // A null answer means the caller must launch the intent from createIntent and wait for
        // parseResult.
        return getResultIfAllGranted(context, input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled result, a missing intent or missing extras yields an empty map, not one with
        // false values.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        // This is the same extra key that createIntent writes, so a reply that echoes the
        // request's names is read back here.
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) return emptyMap()
        // Names and grant results are paired by position, and any extra entries beyond the shorter
        // array are dropped.
        return permissions
            .filterNotNull()
            .zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED })
            .toMap()
    }

    companion object {
        /**
         * The result depends only on the names. ResultContractsTest checks both the action and
         * that the array comes back unchanged.
         */
        fun createIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }

    }

    /**
     * The context is not consulted, so the same names always give an equal intent.
     */
    fun createPermissionsIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    fun getResultIfAllGranted(
        context: Context,
        input: Array<String>
    ): ActivityResultContract.SynchronousResult<Map<String, Boolean>>? {
        // Empty input is answered at once with an empty map.
        if (input.isEmpty()) return ActivityResultContract.SynchronousResult(emptyMap())
        // The check stops at the first permission that is not held.
        val allGranted = input.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
        // A map is returned only when every permission is already granted. If any is not, the
        // result is null.
        return if (allGranted) {
            // For example, if both SEND_SMS and RECEIVE_SMS are held, the result is
            // {SEND_SMS=true, RECEIVE_SMS=true}. If only SEND_SMS is held, the result is null.
            ActivityResultContract.SynchronousResult(input.associateWith { true })
        } else {
            null
        }
    }
}
