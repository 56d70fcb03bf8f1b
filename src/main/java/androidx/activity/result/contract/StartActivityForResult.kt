/*
 * Launches an intent the caller built, unchanged, and hands back the result code and data that
 * return, wrapped in an ActivityResult.
 */
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {

    override fun createIntent(context: Context, input: Intent): Intent {
        return createLaunchIntent(context, input)
    }

    /**
     * Returns the very same Intent object, so the caller's action and extras reach the launched
     * activity exactly as set.
     */
    fun createLaunchIntent(context: Context, input: Intent): Intent = input

    /**
     * The result code and intent are wrapped as they are, with nothing inspected.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }
}
