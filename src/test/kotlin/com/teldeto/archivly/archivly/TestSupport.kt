/*
 * Shared Robolectric scaffolding for the app's tests. AppTest resets process-wide listeners and
 * Dart entrypoints after each test, plays the background Dart program through DartExecutor's
 * entrypoint hook, sets up a test WorkManager and runs single workers. idleUntil is the common
 * wait: it pumps the main looper until a condition holds. Reply records one channel answer, and
 * smsIntent with smsPdu builds an SMS_RECEIVED broadcast from hand-made PDUs.
 */
package com.teldeto.archivly.archivly

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import messaging.MessageConnectionServiceBridge
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Runs under Robolectric and leaves no listener or Dart program behind for the next test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun resetGlobals() {
        DartExecutor.dartEntrypoints.clear()
        SmsBroadcastReceiver.setListener(null)
        ArchivlyFirebaseMessagingService.pushEventListener = null
        ArchivlyFirebaseMessagingService.tokenRefreshListener = null
        MessageConnectionServiceBridge.refreshListener = null
    }

    /** Plays the background Dart program: it records its calls and answers each with [answer]. */
    fun playBackgroundDart(answer: (MethodChannel.Result) -> Unit): MutableList<MethodCall> {
        val calls = mutableListOf<MethodCall>()
        // Nothing runs until code under test executes this entrypoint; the handler then sits on
        // the Dart side, where platform calls on BACKGROUND_CHANNEL arrive.
        DartExecutor.dartEntrypoints["backgroundCaptureEntryPoint"] = { messenger ->
            MethodChannel(messenger, SmsCaptureWorker.BACKGROUND_CHANNEL).setMethodCallHandler { call, result ->
                calls += call
                answer(result)
            }
        }
        return calls
    }

    fun testWorkManager(): WorkManager {
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
        return WorkManager.getInstance(app)
    }

    fun WorkManager.infos(name: String): List<WorkInfo> = getWorkInfosForUniqueWork(name).get()

    /** How many works stand under the periodic sweep's, export's and backup's unique names. */
    fun WorkManager.periodicCounts(): List<Int> =
        listOf(ReconciliationSweepWorker.WORK_NAME, ScheduledExportWorker.WORK_NAME, CloudBackupWorker.WORK_NAME)
            .map { infos(it).size }

    /**
     * WorkManager tags each request with its worker's class name, so this finds every request for
     * that class.
     */
    fun WorkManager.enqueuedOf(worker: Class<*>): List<WorkInfo> =
        getWorkInfosByTag(worker.name).get()

    /** Runs the worker as WorkManager does, idling the main looper until it answers. */
    inline fun <reified W : ListenableWorker> runWorker(input: Data = Data.EMPTY): ListenableWorker.Result {
        // startWork is called directly, bypassing scheduling and constraints; idling before get
        // lets a worker that completes through main-looper tasks finish instead of blocking the
        // test.
        val future = TestListenableWorkerBuilder<W>(app).setInputData(input).build().startWork()
        idleUntil { future.isDone }
        return future.get()
    }

    fun idleUntil(done: () -> Boolean) {
        // A condition that never holds ends in an IllegalStateException after ten seconds instead
        // of hanging the test.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    fun putWidgetSnapshot(json: String) {
        // Writes where Flutter's shared_preferences plugin stores values, under a flutter. prefix;
        // commit is synchronous, so the snapshot is in place before the test goes on.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.archivly_widget_snapshot_v1", json).commit()
    }

    /** The SMS_RECEIVED broadcast for these PDUs. */
    fun smsIntent(vararg pdus: ByteArray): Intent =
        Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(*pdus))
            .putExtra("format", "3gpp")

    /** A GSM SMS-DELIVER PDU in UCS-2 from an international [address], sent at [scts] (yyMMddHHmmss, UTC). */
    fun smsPdu(address: String, body: String, scts: String): ByteArray {
        // Packs each digit pair low nibble first, padding an odd count with F: "15" gives 0x51,
        // and "155F" gives 0x51, 0xF5.
        fun semiOctets(digits: String) = (if (digits.length % 2 == 1) digits + "F" else digits)
            .chunked(2).map { (it[1].digitToInt(16) shl 4) or it[0].digitToInt(16) }
        val digits = address.removePrefix("+")
        // UTF-16BE gives two bytes per character, so "hi" has a user data length of 4.
        val text = body.toByteArray(Charsets.UTF_16BE)
        // In order: an empty SMSC field, the deliver header, the address length in digits,
        // international type 0x91, the address, protocol id, UCS-2 coding 0x08, seven timestamp
        // octets (scts plus a 00 zone) and the user data length; "+15550001" gives 8 and 51 55 00
        // 10.
        val out = ByteArrayOutputStream()
        (listOf(0x00, 0x04, digits.length, 0x91) + semiOctets(digits) + listOf(0x00, 0x08) +
            semiOctets(scts + "00") + listOf(text.size)).forEach(out::write)
        out.write(text)
        return out.toByteArray()
    }
}

/** What a channel call answered. */
class Reply : MethodChannel.Result {
    /**
     * Set by all three answers; idleUntil waits on it.
     */
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}
