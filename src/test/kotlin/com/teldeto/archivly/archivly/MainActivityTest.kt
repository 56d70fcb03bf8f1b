/*
 * Launches MainActivity under Robolectric with a scripted Dart main that records calls on the
 * events channel. While the activity lives, telephony answers Dart and a broadcast SMS reaches
 * Dart as onSms. After destroy, a later SMS goes to SmsCaptureWorker instead.
 */
package com.teldeto.archivly.archivly

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun startJoinsTelephonyEventsAndScheduleUntilDestroyed() {
        val workManager = testWorkManager()
        val events = mutableListOf<MethodCall>()
        // This is assigned when the engine runs Dart main during setup, so it is set before it is
        // used below.
        lateinit var dart: BinaryMessenger
        DartExecutor.dartEntrypoints["main"] = { messenger ->
            dart = messenger
            MethodChannel(messenger, MainActivity.EVENTS_CHANNEL).setMethodCallHandler { call, result ->
                events += call
                result.success(null)
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

        val reply = Reply()
        MethodChannel(dart, "com.teldeto.archivly/telephony").invokeMethod("isSendSmsSupported", null, reply)
        // Under Robolectric, the telephony handler reports that sending SMS is supported.
        assertEquals(true, reply.value)
        // One periodic work each from the three schedule calls made while configuring the engine.
        assertEquals(listOf(1, 1, 1), workManager.periodicCounts())

        app.sendBroadcast(smsIntent(smsPdu("+15550001", "hello", "240506070809")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onSms", events.single().method)
        assertEquals("hello", events.single().argument<String>("body"))

        // Destroying the activity runs cleanUpFlutterEngine, which clears the SMS listener.
        activity.destroy()
        app.sendBroadcast(smsIntent(smsPdu("+15550001", "later", "240506070810")))
        shadowOf(Looper.getMainLooper()).idle()
        // The second SMS produced no new event, so only the first onSms is recorded.
        assertEquals(1, events.size)
        // Without a listener, the receiver hands the SMS to a capture worker instead.
        assertTrue(workManager.enqueuedOf(SmsCaptureWorker::class.java).isNotEmpty())
    }
}
