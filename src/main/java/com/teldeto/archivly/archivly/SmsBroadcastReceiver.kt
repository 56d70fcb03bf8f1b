/*
 * Receives incoming SMS broadcasts, joins the parts of a multipart message into one body, and
 * sends the result either to an in-process listener or, when none is set, to a one-time
 * SmsCaptureWorker job. The listener is held in the companion object, so one value is shared
 * process-wide; setListener sets or clears it, and SmsCaptureWorker also reads it through
 * getListener. The WorkManager path also makes sure the periodic export is scheduled.
 */
package com.teldeto.archivly.archivly

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

class SmsBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            // goAsync keeps the broadcast alive past onReceive; the finish call below must run
            // once this has been taken.
            val pendingResult = goAsync()
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            if (messages != null && messages.isNotEmpty()) {
                // A long SMS arrives as several parts, so sender and timestamp come from the first
                // part.
                val first = messages[0]
                // Falls back to the raw originating address, then to an empty string when both are
                // null.
                val address = first.displayOriginatingAddress ?: first.originatingAddress ?: ""
                val timestamp = first.timestampMillis

                val bodyBuilder = StringBuilder()
                for (msg in messages) {
                    // Parts are joined in array order with no separator; for example, parts "Paid
                    // " and "500" give "Paid 500".
                    bodyBuilder.append(msg.displayMessageBody ?: msg.messageBody ?: "")
                }
                val body = bodyBuilder.toString()

                // Read once into a local so the null check and the call use the same listener.
                val currentListener = listener
                if (currentListener != null) {
                    // The id is "live_" plus the timestamp, e.g. 12345 gives "live_12345"; subId
                    // is always null here.
                    currentListener(
                        mapOf(
                            "id" to "live_${timestamp}",
                            "address" to address,
                            "body" to body,
                            "date" to timestamp,
                            "subId" to null,
                        )
                    )
                } else {
                    try {
                        // KEY_SUB_ID is not set, so the worker ends up with a null subId.
                        val inputData = workDataOf(
                            SmsCaptureWorker.KEY_ADDRESS to address,
                            SmsCaptureWorker.KEY_BODY to body,
                            SmsCaptureWorker.KEY_TIMESTAMP to timestamp,
                            SmsCaptureWorker.KEY_SMS_ID to "live_${timestamp}",
                        )
                        val workRequest = OneTimeWorkRequestBuilder<SmsCaptureWorker>()
                            .setInputData(inputData)
                            .build()
                        WorkManager.getInstance(context.applicationContext).enqueue(workRequest)

                        // `schedule` keeps already-scheduled work, so calling it on every SMS
                        // is a no-op once set up.
                        ScheduledExportWorker.schedule(context)
                    } catch (e: Exception) {
                        // Ignored so a failed enqueue doesn't crash the receiver.
                    }
                }
            }
            pendingResult.finish()
        }
    }

    companion object {
        private var listener: ((Map<String, Any?>) -> Unit)? = null

        fun setListener(l: ((Map<String, Any?>) -> Unit)?) {
            listener = l
        }

        fun getListener(): ((Map<String, Any?>) -> Unit)? = listener
    }
}
