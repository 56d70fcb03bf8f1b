/*
 * Runs a cloud backup inside a temporary headless Flutter engine. The loader is initialized first,
 * then the engine is created and the native handler registered. Next the background Dart
 * entrypoint starts, and `runCloudBackup` is called over a MethodChannel. The worker suspends
 * until the result handler resumes it with a Boolean; the engine is then destroyed. A false result
 * or any exception makes WorkManager retry.
 */
package com.teldeto.archivly.archivly

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Daily cloud backup job, scheduled every 24 hours on unmetered networks. Runs `runCloudBackup`
 * in a headless Flutter engine, as [ScheduledExportWorker] runs the export.
 */
class CloudBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The engine is created and driven on the main thread, as Flutter requires.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        var engine: FlutterEngine? = null
        try {
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            flutterLoader.startInitialization(applicationContext)
            // This blocks until the loader is ready, which findAppBundlePath and the FlutterEngine
            // constructor below depend on.
            flutterLoader.ensureInitializationComplete(applicationContext, null)

            engine = FlutterEngine(applicationContext)
            // Registered before the entrypoint starts, so Dart code can call native methods as
            // soon as it begins running.
            SmsMethodHandler.registerWith(engine.dartExecutor.binaryMessenger, applicationContext)
            val entrypoint = DartExecutor.DartEntrypoint(
                flutterLoader.findAppBundlePath(),
                "backgroundCaptureEntryPoint",
            )
            engine.dartExecutor.executeDartEntrypoint(entrypoint)

            val channel = MethodChannel(engine.dartExecutor.binaryMessenger, SmsCaptureWorker.BACKGROUND_CHANNEL)
            // The worker waits here until the handler resumes the continuation. If the handler
            // never resumes it, the worker stays suspended until WorkManager cancels it.
            val backedUp = suspendCancellableCoroutine<Boolean> { cont ->
                channel.invokeMethod("runCloudBackup", null, ScheduledExportResultHandler(cont))
            }

            engine.destroy()
            // A false result leads to Result.retry(), so WorkManager reruns the job with backoff
            // instead of waiting a full day.
            if (backedUp) Result.success() else Result.retry()
        } catch (_: Exception) {
            engine?.destroy()
            // The engine may still be null if the exception came before it was created.
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "archivly_daily_cloud_backup"

        /**
         * Schedules the backup every 24 hours, keeping already scheduled work.
         */
        fun scheduleDailyBackup(context: Context) {
            // The backup runs only on an unmetered network when the battery is not low. Otherwise
            // it is deferred until both conditions hold.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build()

            val request = PeriodicWorkRequest
                .Builder(CloudBackupWorker::class.java, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // KEEP leaves an existing schedule untouched, so repeated calls do not reset the
            // 24-hour period.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }
    }
}
