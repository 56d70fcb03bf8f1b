/*
 * Runs the reconciliation sweep on the main thread in a short-lived Flutter engine. The steps must
 * happen in order: initialize the loader, create the engine, register SmsMethodHandler, start the
 * background entrypoint, then invoke the sweep method. SweepResultCallback turns the Dart reply
 * into a Boolean. Success ends the work, a false reply asks for a retry, and an exception marks
 * the run as failed.
 */
package com.teldeto.archivly.archivly

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Runs the reconciliation sweep in a headless Flutter engine: starts the
 * background Dart entrypoint, invokes `runReconciliationSweep` over
 * [BACKGROUND_CHANNEL] and waits for its result.
 *
 * Scheduled on boot and every 6 hours.
 */
class ReconciliationSweepWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Flutter requires the main thread to create and use an engine.
     */
    override suspend fun doWork(): Result =
        withContext(Dispatchers.Main) {
            var engine: FlutterEngine? = null
            try {
                val loader = FlutterInjector.instance().flutterLoader()
                loader.startInitialization(applicationContext)
                // This must complete before findAppBundlePath and engine creation.
                loader.ensureInitializationComplete(applicationContext, null)

                engine = FlutterEngine(applicationContext)
                // The native handler is registered before Dart starts, so calls from Dart find it.
                SmsMethodHandler.registerWith(
                    engine.dartExecutor.binaryMessenger,
                    applicationContext,
                )
                val entrypoint =
                    DartExecutor.DartEntrypoint(
                        loader.findAppBundlePath(),
                        "backgroundCaptureEntryPoint",
                    )
                // The invoke below is sent right after this call, while Dart startup is still in
                // progress.
                engine.dartExecutor.executeDartEntrypoint(entrypoint)

                val channel =
                    MethodChannel(
                        engine.dartExecutor.binaryMessenger,
                        BACKGROUND_CHANNEL,
                    )
                val sweepOk =
                    suspendCancellableCoroutine<Boolean> { cont ->
                        channel.invokeMethod(
                            "runReconciliationSweep",
                            null,
                            SweepResultCallback(cont),
                        )
                    }

                // Destroy engine AFTER sweep completes
                engine.destroy()

                // An error or notImplemented reply yields false, which leads to a retry with
                // backoff.
                if (sweepOk) Result.success() else Result.retry()
            } catch (_: Exception) {
                // Safe failure — do not crash WorkManager runner
                engine?.destroy()
                // Failure does not retry this run. The periodic schedule still fires at its next
                // interval.
                Result.failure()
            }
        }

    companion object {
        /**
         * BootReceiver uses this name for the unique periodic work, which is what lets KEEP find
         * the existing schedule.
         */
        const val WORK_NAME = "archivly_periodic_reconciliation"
        /**
         * The Dart side must handle `runReconciliationSweep` on this same channel name.
         */
        const val BACKGROUND_CHANNEL = "com.teldeto.archivly/background_capture"
    }
}
