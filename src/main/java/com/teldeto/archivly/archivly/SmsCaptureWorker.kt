/*
 * Processes one SMS passed in through WorkManager input data, read using the keys in the companion
 * object, which SmsBroadcastReceiver fills when no listener is set. doWork first checks
 * SmsBroadcastReceiver's listener and, if one is set, delivers the SMS straight to it. Only when
 * no listener is set does it boot a headless Flutter engine, register SmsMethodHandler, run the
 * background entrypoint and wait on SmsCaptureResultHandler for Dart's reply. getForegroundInfo
 * supplies a minimal-priority ongoing notification for when the job runs in the foreground. After
 * a completed Dart call, the widget and the message connection service are refreshed, and failures
 * in either are swallowed.
 */
package com.teldeto.archivly.archivly

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.hasKeyWithValueOfType
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import messaging.MessageConnectionServiceBridge

/**
 * Captures a single SMS in the background. Hands it to the live listener if one
 * is registered; otherwise spins up a dedicated Flutter engine, passes the SMS
 * to `onBackgroundSms` on the Dart side, then tears the engine back down.
 */
class SmsCaptureWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26 on; the channel is created on the first
        // call, and later calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL) == null
        ) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    "SMS capture",
                    NotificationManager.IMPORTANCE_MIN,
                ),
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Sajjil")
            .setContentText("Recording a transaction SMS")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        // A fixed id, so every capture reuses the same notification slot instead of adding new
        // ones.
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        // A missing address or body ends the job with failure, which WorkManager does not retry.
        val address = inputData.getString(KEY_ADDRESS) ?: return@withContext Result.failure()
        val body = inputData.getString(KEY_BODY) ?: return@withContext Result.failure()
        // A missing timestamp falls back to the current time, which also feeds the "live_" id
        // below.
        val timestamp = inputData.getLong(KEY_TIMESTAMP, System.currentTimeMillis())
        val smsId = inputData.getString(KEY_SMS_ID)
        // The sub id is passed on only when the input data holds one as an Int.
        val subId: Int? = if (inputData.hasKeyWithValueOfType<Int>(KEY_SUB_ID)) {
            // The -1 default is never used, because the key was just checked to hold an Int.
            inputData.getInt(KEY_SUB_ID, -1)
        } else {
            null
        }
        // When a listener is set, delivery goes straight to it and succeeds without an engine or a
        // widget refresh.
        SmsBroadcastReceiver.getListener()?.let { listener ->
            listener(
                mapOf(
                    "id" to (smsId ?: "live_$timestamp"),
                    "address" to address,
                    "body" to body,
                    "date" to timestamp,
                    "subId" to subId,
                ),
            )
            return@withContext Result.success()
        }

        var engine: FlutterEngine? = null
        try {
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            flutterLoader.startInitialization(applicationContext)
            flutterLoader.ensureInitializationComplete(applicationContext, null)

            engine = FlutterEngine(applicationContext)
            val messenger = engine.dartExecutor.binaryMessenger
            SmsMethodHandler.registerWith(messenger, applicationContext)

            val entrypoint = DartExecutor.DartEntrypoint(
                flutterLoader.findAppBundlePath(),
                "backgroundCaptureEntryPoint",
            )
            engine.dartExecutor.executeDartEntrypoint(entrypoint)

            val channel = MethodChannel(engine.dartExecutor.binaryMessenger, BACKGROUND_CHANNEL)
            // Suspends until Dart answers; smsId and subId are sent even when null.
            val result = suspendCancellableCoroutine<Boolean> { cont ->
                channel.invokeMethod(
                    "onBackgroundSms",
                    mapOf(
                        "address" to address,
                        "body" to body,
                        "timestamp" to timestamp,
                        "smsId" to smsId,
                        "subId" to subId,
                    ),
                    SmsCaptureResultHandler(cont),
                )
            }

            engine.destroy()
            // Swallowed so a widget refresh failure cannot turn a completed capture into a
            // failure.
            try { JournalWidgetProvider.updateAll(applicationContext) } catch (e: Exception) {}
            try {
                // Nudge the message connection service after a capture, if it is running.
                if (MessageConnectionServiceBridge.isRunning(applicationContext)) {
                    MessageConnectionServiceBridge.refresh(applicationContext)
                }
            } catch (e: Exception) {}
            // A false reply retries the job with the same input data.
            if (result) Result.success() else Result.retry()
        } catch (e: Exception) {
            engine?.destroy()
            // Exceptions during engine setup or the call fail the job without a retry.
            Result.failure()
        }
    }

    companion object {
        /**
         * These input keys are shared with SmsBroadcastReceiver, which fills every key except
         * KEY_SUB_ID.
         */
        const val KEY_ADDRESS = "address"
        const val KEY_BODY = "body"
        const val KEY_TIMESTAMP = "timestamp"
        const val KEY_SMS_ID = "sms_id"
        const val KEY_SUB_ID = "sub_id"
        /**
         * Also used by ScheduledExportWorker; the Dart side must listen on this same channel name
         * for either worker to get a reply.
         */
        const val BACKGROUND_CHANNEL = "com.teldeto.archivly/background_capture"
        private const val NOTIFICATION_CHANNEL = "archivly_capture"
        private const val NOTIFICATION_ID = 4471
    }
}
