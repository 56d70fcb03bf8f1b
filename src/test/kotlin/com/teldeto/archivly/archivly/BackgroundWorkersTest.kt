/*
 * Drives SmsCaptureWorker, ReconciliationSweepWorker, ScheduledExportWorker and CloudBackupWorker.
 * playBackgroundDart scripts how the background Dart side answers each call and records the calls
 * it gets. The tests check how Dart replies map to success, retry or failure. They also check that
 * a capture refreshes the widget and nudges the running service, and that a capture goes straight
 * to a live listener. Stopping a capture while Dart is busy must tear its engine down, and the
 * daily backup must stay a single periodic work.
 */
package com.teldeto.archivly.archivly

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.widget.TextView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.runBlocking
import messaging.MessageConnectionServiceBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackgroundWorkersTest : AppTest() {
    /**
     * smsId follows the receiver's "live_" plus timestamp form, and subId 3 checks that a non-null
     * subscription passes through.
     */
    private val sms = workDataOf(
        SmsCaptureWorker.KEY_ADDRESS to "+15550001",
        SmsCaptureWorker.KEY_BODY to "Paid 12.00",
        SmsCaptureWorker.KEY_TIMESTAMP to 1_700_000_000_000L,
        SmsCaptureWorker.KEY_SMS_ID to "live_1700000000000",
        SmsCaptureWorker.KEY_SUB_ID to 3,
    )

    /** Places a widget, then stores a snapshot that only a refresh can show; returns the shown title. */
    private fun placeStaleWidget(): () -> String {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(JournalWidgetProvider::class.java, R.layout.journal_widget)
        // The snapshot is stored after the widget is placed, so the widget still shows defaults
        // until something refreshes it.
        putWidgetSnapshot("""{"title":"Refreshed"}""")
        // A lambda is returned so the title is read at assertion time, after the worker has run.
        return { widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title).text.toString() }
    }

    @Test
    fun captureHandsSmsToDartThenRefreshesWidgetAndNudgesService() {
        val calls = playBackgroundDart { it.success(null) }
        val title = placeStaleWidget()
        var nudged = false
        // A set listener makes the bridge report the service as running and receive the refresh
        // nudge.
        MessageConnectionServiceBridge.refreshListener = { nudged = true }

        assertEquals(Result.success(), runWorker<SmsCaptureWorker>(sms))
        // The bridge posts its nudge to the main looper, so that looper must drain before nudged
        // can be true.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("onBackgroundSms", calls.single().method)
        // The background call uses the keys timestamp and smsId. The live listener gets date and
        // id instead.
        assertEquals(
            mapOf("address" to "+15550001", "body" to "Paid 12.00", "timestamp" to 1_700_000_000_000L,
                "smsId" to "live_1700000000000", "subId" to 3),
            calls.single().arguments,
        )
        assertEquals("Refreshed", title())
        assertTrue(nudged)
    }

    @Test
    fun captureRetriesOnDartErrorAndFailsWithoutBody() {
        // A Dart error, here code DB, maps to retry so WorkManager runs the capture again.
        val calls = playBackgroundDart { it.error("DB", "locked", null) }
        assertEquals(Result.retry(), runWorker<SmsCaptureWorker>(sms))
        // The calls are cleared so the next check sees only calls from the bodiless run.
        calls.clear()
        val noBody = workDataOf(SmsCaptureWorker.KEY_ADDRESS to "+15550001")
        // Input without a body fails before any engine is started.
        assertEquals(Result.failure(), runWorker<SmsCaptureWorker>(noBody))
        assertTrue("no engine may start", calls.isEmpty())
    }

    @Test
    fun captureGoesToLiveListenerWithoutEngine() {
        val calls = playBackgroundDart { it.success(null) }
        var live: Map<String, Any?>? = null
        // With a live listener set, the worker hands it the SMS map and never starts a background
        // engine.
        SmsBroadcastReceiver.setListener { live = it }
        assertEquals(Result.success(), runWorker<SmsCaptureWorker>(sms))
        assertEquals("live_1700000000000", live?.get("id"))
        assertEquals(3, live?.get("subId"))
        assertTrue(calls.isEmpty())
    }

    @Test
    fun captureStoppedWhileDartIsBusyDestroysItsEngine() {
        // Dart never replies, so the capture stays pending on its first call.
        val calls = playBackgroundDart { }
        val play = DartExecutor.dartEntrypoints.getValue("backgroundCaptureEntryPoint")
        var dart: BinaryMessenger? = null
        // Wraps the scripted entrypoint to keep the messenger it receives while still playing the
        // script.
        DartExecutor.dartEntrypoints["backgroundCaptureEntryPoint"] = { dart = it; play(it) }
        val worker = TestListenableWorkerBuilder<SmsCaptureWorker>(app).setInputData(sms).build()
        worker.startWork()
        // Waits until the worker has actually reached Dart before stopping it.
        idleUntil { calls.isNotEmpty() }
        worker.stop(WorkInfo.STOP_REASON_CANCELLED_BY_APP)
        shadowOf(Looper.getMainLooper()).idle()
        // No handlers left on the messenger shows that the engine was destroyed with its channels.
        assertTrue("the engine's channels are gone", dart!!.handlers.isEmpty())
    }

    @Test
    fun captureForegroundInfoGivesItsNotification() {
        val worker = TestListenableWorkerBuilder<SmsCaptureWorker>(app).setInputData(sms).build()
        val info = runBlocking { worker.getForegroundInfo() }
        // The capture worker's foreground notification uses id 4471 on channel archivly_capture.
        assertEquals(4471, info.notificationId)
        assertEquals("archivly_capture", info.notification.channelId)
    }

    @Test
    fun sweepSucceedsOnDartSuccessAndRetriesWhenNotImplemented() {
        val calls = playBackgroundDart { it.success(true) }
        assertEquals(Result.success(), runWorker<ReconciliationSweepWorker>())
        assertEquals("runReconciliationSweep", calls.single().method)
        // A second script replaces the first. A notImplemented reply maps to retry just as an
        // error does.
        playBackgroundDart { it.notImplemented() }
        assertEquals(Result.retry(), runWorker<ReconciliationSweepWorker>())
    }

    @Test
    fun exportSucceedsAndRefreshesWidgetElseRetries() {
        val calls = playBackgroundDart { it.success(null) }
        val title = placeStaleWidget()
        assertEquals(Result.success(), runWorker<ScheduledExportWorker>())
        assertEquals("runScheduledExport", calls.single().method)
        assertEquals("Refreshed", title())
        // An EXPORT error maps to retry. The widget refresh above happens only on success.
        playBackgroundDart { it.error("EXPORT", null, null) }
        assertEquals(Result.retry(), runWorker<ScheduledExportWorker>())
    }

    @Test
    fun backupSucceedsOnDartSuccessAndRetriesWithoutHandler() {
        val calls = playBackgroundDart { it.success(null) }
        assertEquals(Result.success(), runWorker<CloudBackupWorker>())
        assertEquals("runCloudBackup", calls.single().method)
        // With the scripted handler gone, Dart never answers runCloudBackup, and the backup worker
        // retries.
        resetGlobals()
        assertEquals(Result.retry(), runWorker<CloudBackupWorker>())
    }

    @Test
    fun dailyBackupIsOneUniquePeriodicWorkKeptOnReschedule() {
        val workManager = testWorkManager()
        CloudBackupWorker.scheduleDailyBackup(app)
        val first = workManager.infos(CloudBackupWorker.WORK_NAME).single()
        CloudBackupWorker.scheduleDailyBackup(app)
        val again = workManager.infos(CloudBackupWorker.WORK_NAME).single()
        // Scheduling again keeps the existing work and its id rather than replacing it.
        assertEquals(first.id, again.id)
        assertEquals(WorkInfo.State.ENQUEUED, again.state)
        assertTrue(again.periodicityInfo != null)
    }
}
