/*
 * Sends SMS broadcasts and checks where they go. A set listener gets the joined message map. With
 * no listener, a capture worker runs and an export schedule is enqueued. An unrelated action, or
 * SMS_DELIVER, does nothing.
 */
package com.teldeto.archivly.archivly

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.ZoneOffset

class SmsBroadcastReceiverTest : AppTest() {
    /**
     * Matches the PDU timestamp 240506070809 of the first part, read as UTC.
     */
    private val sentAt = LocalDateTime.of(2024, 5, 6, 7, 8, 9).toInstant(ZoneOffset.UTC).toEpochMilli()
    /**
     * The two parts differ in address and time. The receiver joins the bodies and keeps the first
     * part's address and time.
     */
    private val twoParts = smsIntent(
        smsPdu("+15550001", "Paid 12.00 ", "240506070809"),
        smsPdu("+15550002", "at Cafe", "240506070811"),
    )

    private fun deliver(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun multipartSmsReachesListenerJoined() {
        val received = mutableListOf<Map<String, Any?>>()
        SmsBroadcastReceiver.setListener { received += it }
        deliver(twoParts)
        // For example, "Paid 12.00 " and "at Cafe" join into "Paid 12.00 at Cafe", the id is live_
        // plus the first part's time, and subId is null.
        assertEquals(
            mapOf("id" to "live_$sentAt", "address" to "+15550001", "body" to "Paid 12.00 at Cafe",
                "date" to sentAt, "subId" to null),
            received.single(),
        )
    }

    @Test
    fun withoutListenerEnqueuesCaptureAndExportSchedule() {
        val workManager = testWorkManager()
        val calls = playBackgroundDart { it.success(null) }
        deliver(twoParts)
        // The capture reaches Dart through a worker off the test thread, so this waits until the
        // call arrives.
        idleUntil { calls.any { it.method == "onBackgroundSms" } }
        assertEquals(
            mapOf("address" to "+15550001", "body" to "Paid 12.00 at Cafe", "timestamp" to sentAt,
                "smsId" to "live_$sentAt", "subId" to null),
            calls.single { it.method == "onBackgroundSms" }.arguments,
        )
        assertEquals(1, workManager.enqueuedOf(SmsCaptureWorker::class.java).size)
        // An SMS with no listener also enqueues the scheduled export under its unique name.
        assertEquals(1, workManager.infos(ScheduledExportWorker.WORK_NAME).size)
    }

    @Test
    fun otherActionIsIgnored() {
        val workManager = testWorkManager()
        var called = false
        SmsBroadcastReceiver.setListener { called = true }
        // A boot action is ignored even though a listener is set.
        SmsBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        SmsBroadcastReceiver.setListener(null)
        // SMS_DELIVER is also not acted on, even with no listener, so no capture is enqueued.
        SmsBroadcastReceiver().onReceive(app, Intent("android.provider.Telephony.SMS_DELIVER"))
        assertTrue(!called && workManager.enqueuedOf(SmsCaptureWorker::class.java).isEmpty())
    }
}
