/*
 * Connects the Flutter engine to native code. Configuring the engine registers the telephony
 * handler and points the SMS receiver and messaging-service listeners at one events channel. It
 * also schedules the background work. Cleanup clears those listeners, so SMS and pushes fall back
 * to their background paths while no engine is attached.
 */
package com.teldeto.archivly.archivly

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's start: its engine runs the Dart UI, which gets the telephony channel and, while the
 * engine lives, the live SMS, push and token events over [EVENTS_CHANNEL].
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Registers the telephony method handler on the engine's messenger. MainActivityTest calls
        // isSendSmsSupported through it.
        SmsMethodHandler.registerWith(messenger, this)

        val events = MethodChannel(messenger, EVENTS_CHANNEL)
        // Each received SMS becomes an onSms call whose argument is the map the receiver builds,
        // such as body "hello" in MainActivityTest.
        SmsBroadcastReceiver.setListener { sms -> events.invokeMethod("onSms", sms) }
        // NotificationsTest shows that push and token events are posted to the main thread before
        // these listeners run.
        ArchivlyFirebaseMessagingService.pushEventListener = { event -> events.invokeMethod("onPushEvent", event) }
        ArchivlyFirebaseMessagingService.tokenRefreshListener = { token -> events.invokeMethod("onTokenRefresh", token) }

        // These three calls run on every engine configuration. MainActivityTest still expects
        // exactly one periodic work from each of them.
        BootReceiver.schedulePeriodicReconciliation(this)
        ScheduledExportWorker.schedule(this)
        CloudBackupWorker.scheduleDailyBackup(this)
    }

    /** Later SMS go to SmsCaptureWorker again, and pushes show as notifications. */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The listeners are cleared before super tears the engine down, so no event is sent
        // through this engine's channel afterwards.
        SmsBroadcastReceiver.setListener(null)
        ArchivlyFirebaseMessagingService.pushEventListener = null
        ArchivlyFirebaseMessagingService.tokenRefreshListener = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    companion object {
        const val EVENTS_CHANNEL = "com.teldeto.archivly/events"
    }
}
