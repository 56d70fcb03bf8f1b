/*
 * Drives ArchivlyFirebaseMessagingService and NotificationHelper. With no listener set, a
 * data-only push becomes a grouped notification with a deep link, and a push carrying a
 * notification block is left to the system. With listeners set, pushes and tokens are posted to
 * the main thread and nothing is shown. Reboot schedules the reminder only when it is enabled and
 * at the stored time, and a reminder run shows a notification.
 */
package com.teldeto.archivly.archivly

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import helpers.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

class NotificationsTest : AppTest() {
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val data = mapOf("title" to "Paid", "body" to "12.00 at Cafe", "providerCode" to "bank1", "eventId" to "e7")

    private fun push(message: RemoteMessage) {
        // Each push goes through a newly set-up service instance.
        Robolectric.setupService(ArchivlyFirebaseMessagingService::class.java).onMessageReceived(message)
    }

    @Test
    fun dataOnlyPushShowsGroupedNotificationWithDeepLink() {
        push(RemoteMessage.Builder("app").setData(data).build())
        val notification = shown.single()
        assertEquals("Paid", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("12.00 at Cafe", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("prov-bank1", notification.group)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("archivly://forward/e7", open.dataString)
    }

    @Test
    fun pushWithNotificationBlockIsLeftToTheSystem() {
        val bundle = Bundle().apply {
            // These keys give the message a notification payload, and the service does not show
            // one itself for it.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Paid")
            putString("gcm.n.body", "12.00")
        }
        push(RemoteMessage(bundle))
        assertTrue(shown.isEmpty())
    }

    @Test
    fun listenersGetPushOnMainThreadAndToken() {
        val received = mutableListOf<Any?>()
        ArchivlyFirebaseMessagingService.pushEventListener = { received += it }
        ArchivlyFirebaseMessagingService.tokenRefreshListener = { received += it }
        val service = Robolectric.setupService(ArchivlyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        service.onNewToken("token-1")
        // The listeners are posted to the main looper rather than called inside onMessageReceived
        // or onNewToken.
        assertTrue("posted, not called at once", received.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // For a data-only push, the event carries null title and body beside the full data map.
        assertEquals(listOf(mapOf("title" to null, "body" to null, "data" to data), "token-1"), received)
        // While a listener is set, the push is not also shown as a notification.
        assertTrue(shown.isEmpty())
    }

    private fun storeReminder(enabled: Boolean) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the following reboot reads these
        // values.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putBoolean("flutter.archivly_reminder_enabled", enabled)
            .putLong("flutter.archivly_reminder_hour", 7L)
            .putLong("flutter.archivly_reminder_minute", 30L)
            .commit()
    }

    private fun reboot() = BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

    @Test
    fun rebootSchedulesReminderOnlyWhenEnabled() {
        val workManager = testWorkManager()
        // The first reboot runs with nothing stored, so the enabled flag defaults to false.
        reboot()
        storeReminder(enabled = false)
        reboot()
        // A disabled reminder gives no work under the reminder's unique name.
        assertTrue(workManager.infos(NotificationHelper.REMINDER_WORK_NAME).isEmpty())

        storeReminder(enabled = true)
        reboot()
        val reminder = workManager.infos(NotificationHelper.REMINDER_WORK_NAME).single()
        assertEquals(TimeUnit.HOURS.toMillis(24), reminder.periodicityInfo?.repeatIntervalMillis)
        // The first run always falls within the next 24 hours, and never at once.
        assertTrue(reminder.initialDelayMillis in 1..TimeUnit.HOURS.toMillis(24))
        val firstRun = Calendar.getInstance().apply { timeInMillis += reminder.initialDelayMillis }
        // Adding the delay to now lands on the stored 07:30. For example, at 08:00 it lands on
        // 07:30 the next day.
        assertEquals(listOf(7, 30), listOf(firstRun.get(Calendar.HOUR_OF_DAY), firstRun.get(Calendar.MINUTE)))
    }

    @Test
    fun reminderRunShowsNotification() {
        storeReminder(enabled = true)
        // Runs ReminderWorker directly. With the reminder enabled, it shows the daily reminder
        // titled Archivly.
        runWorker<NotificationHelper.ReminderWorker>()
        assertEquals("Archivly", shown.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
