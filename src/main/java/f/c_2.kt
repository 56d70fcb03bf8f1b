package f

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class c_2 : ActivityResultContract<Intent, ActivityResult>() {

    companion object;

    override fun createIntent(context: Context, input: Intent): Intent {
        return d(context, input)
    }

    fun d(context: Context, input: Intent): Intent = input

    /**
     * The result code and intent are wrapped as they are, with nothing inspected.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }
}
