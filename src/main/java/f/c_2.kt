package f

import android.content.Context
import android.content.Intent

class c_2 : f.a_2<Intent, e.a_2>() {

    companion object

    override fun a(context: Context, input: Intent): Intent {
        return d(context, input)
    }

    fun d(context: Context, input: Intent): Intent = input

    /**
     * The result code and intent are wrapped as they are, with nothing inspected.
     */
    override fun c(resultCode: Int, intent: Intent?): e.a_2 {
        return e.a_2(resultCode, intent)
    }
}
