/*
 * Runs a periodic job that boots a headless Flutter engine, asks Dart to perform the export over
 * the background channel, and maps Dart's reply to a WorkManager result. doWork moves to the main
 * thread and initializes the Flutter loader. It registers SmsMethodHandler on the engine's
 * messenger, starts the Dart entrypoint, then suspends until ScheduledExportResultHandler resumes
 * it with Dart's reply. The engine is destroyed on both the normal and the exception path, and
 * widgets are refreshed only after a completed call. schedule enqueues the job under a unique
 * name, so repeated calls do not stack duplicate schedules.
 */
package com.teldeto.archivly.archivly

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequestBuilder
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
 * Runs the scheduled export in the background. Spins up a dedicated Flutter
 * engine and invokes `runScheduledExport` on the Dart side, the same way
 * [SmsCaptureWorker] hands over a captured SMS.
 */
class ScheduledExportWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Flutter's loader initialization and engine creation must run on the main thread, so the
     * whole body runs on Dispatchers.Main; the suspension below waits without blocking that
     * thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        // Nullable var so the catch block can destroy whatever engine was created before a
        // failure.
        var engine: FlutterEngine? = null
        try {
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            flutterLoader.startInitialization(applicationContext)
            flutterLoader.ensureInitializationComplete(applicationContext, null)

            engine = FlutterEngine(applicationContext)
            val messenger = engine.dartExecutor.binaryMessenger
            // Registered before the entrypoint runs, so the native handler is already in place
            // when the Dart code starts.
            SmsMethodHandler.registerWith(messenger, applicationContext)

            val entrypoint = DartExecutor.DartEntrypoint(
                flutterLoader.findAppBundlePath(),
                "backgroundCaptureEntryPoint",
            )
            // Same entrypoint as SmsCaptureWorker; only the method invoked on the channel differs.
            engine.dartExecutor.executeDartEntrypoint(entrypoint)

            val channel = MethodChannel(engine.dartExecutor.binaryMessenger, SmsCaptureWorker.BACKGROUND_CHANNEL)
            // Suspends until Dart replies: success resumes with true, and an error or
            // notImplemented resumes with false.
            val result = suspendCancellableCoroutine<Boolean> { cont ->
                channel.invokeMethod("runScheduledExport", null, ScheduledExportResultHandler(cont))
            }

            engine.destroy()
            // Cleared right after destroy so the catch block does not destroy the engine a second
            // time if updateAll throws.
            engine = null
            JournalWidgetProvider.updateAll(applicationContext)
            // A false reply yields retry, so WorkManager re-runs the job with backoff; any
            // exception above yields failure instead.
            if (result) Result.success() else Result.retry()
        } catch (e: Exception) {
            engine?.destroy()
            Result.failure()
        }
    }

    companion object {
        const val WORK_NAME = "archivly_scheduled_export"

        /**
         * Enqueues the export to run every 6 hours, keeping any periodic work
         * that is already scheduled under [WORK_NAME].
         */
        fun schedule(context: Context) {
            // Six-hour period with no constraints set on the request.
            val request = PeriodicWorkRequestBuilder<ScheduledExportWorker>(6, TimeUnit.HOURS)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
