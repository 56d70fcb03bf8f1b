/*
 * Runs as a test that asserts nothing. Its console output shows, in order, the telephony reply and
 * the onSms event that one broadcast SMS produces.
 */
package com.teldeto.archivly.archivly

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its Android host (`mvn test -Dtest=AppStart`): launches
 * MainActivity, whose Dart UI, played through the engine stand-in's hook, prints what reaches it.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        // This is done before launching, because configuring the engine schedules work through
        // WorkManager.
        testWorkManager()
        // The hook runs with the engine's messenger when the engine starts Dart main.
        DartExecutor.dartEntrypoints["main"] = { messenger ->
            MethodChannel(messenger, MainActivity.EVENTS_CHANNEL).setMethodCallHandler { call, result ->
                println("Dart UI got ${call.method}: ${call.arguments}")
                // The native invokeMethod call completes only once Dart replies.
                result.success(null)
            }
            val reply = Reply()
            MethodChannel(messenger, "com.teldeto.archivly/telephony").invokeMethod("isSendSmsSupported", null, reply)
            println("Dart UI asked isSendSmsSupported: ${reply.value}")
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The PDU timestamp 240506070809 is read as 2024-05-06 07:08:09 UTC, as
        // SmsBroadcastReceiverTest shows.
        app.sendBroadcast(smsIntent(smsPdu("+15550001", "Paid 12.00 at Cafe", "240506070809")))
        // Draining the main looper delivers the broadcast and runs the resulting onSms channel
        // call.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
