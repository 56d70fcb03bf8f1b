/*
 * Shows app notifications and keeps a daily reminder scheduled through WorkManager. resolveContent
 * picks the title, body and id of a push, and showNotification posts it on one lazily created
 * channel with a tap that opens MainActivity. reschedule reads the reminder time from the
 * preferences the Dart side writes and enqueues a 24-hour periodic ReminderWorker under one unique
 * name. The worker rechecks the enabled flag on every run, so turning the reminder off silences it
 * without cancelling the work.
 */
package helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teldeto.archivly.archivly.MainActivity
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Local notifications: pushes shown without a listener, and the daily reminder whose settings the
 * Dart side stores in FlutterSharedPreferences.
 */
object NotificationHelper {
    /**
     * This is public because the unique work name is also how tests find the reminder in
     * WorkManager.
     */
    const val REMINDER_WORK_NAME = "archivly_scheduled_notification"
    private const val CHANNEL_ID = "archivly_notifications"
    /**
     * This is the preferences file the Flutter shared_preferences plugin writes. NotificationsTest
     * writes the same file and keys directly.
     */
    private const val PREFS = "FlutterSharedPreferences"
    // Keys carry the shared_preferences plugin's "flutter." prefix; it stores ints as Long.
    private const val KEY_ENABLED = "flutter.archivly_reminder_enabled"
    private const val KEY_HOUR = "flutter.archivly_reminder_hour"
    private const val KEY_MINUTE = "flutter.archivly_reminder_minute"
    /**
     * A fixed id means each day's reminder replaces the previous one if it is still shown. The
     * same id is also the PendingIntent request code.
     */
    private const val REMINDER_ID = 4472

    /**
     * Title, body and id of a data-only message. A message with an eventId always gets the same
     * id, so a repeated event replaces its notification.
     */
    fun resolveContent(title: String?, body: String?, data: Map<String, String>): Triple<String, String, Int> =
        Triple(
            title ?: data["title"] ?: "Archivly",
            body ?: data["body"] ?: "",
            data["eventId"]?.hashCode() ?: System.currentTimeMillis().toInt(),
        )

    /** Shows on the app's own channel; a tap opens MainActivity with [deepLink] as its data. */
    fun showNotification(context: Context, title: String, body: String, id: Int, group: String?, deepLink: String?) {
        // A push with title null and data {"title":"Paid"} reaches here as "Paid". A missing body
        // becomes "".
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O. The channel is created once, and later
        // calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Archivly", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val open = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a worker or service context start the activity. CLEAR_TOP brings an
            // existing MainActivity forward instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (deepLink != null) data = Uri.parse(deepLink)
        }
        // The notification id doubles as the request code, so different notifications keep
        // separate pending intents. With FLAG_UPDATE_CURRENT, a repeat id replaces the earlier
        // intent's data.
        val pending = PendingIntent.getActivity(
            context,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
        // Grouping is applied only when a group is given. A data-only push with providerCode bank1
        // shows in group prov-bank1.
        if (group != null) builder.setGroup(group)
        // Posting with an id already shown replaces that notification. For example, two pushes
        // with eventId "e7" both use "e7".hashCode().
        manager.notify(id, builder.build())
    }

    /**
     * Returns false until the Dart side has stored the flag.
     */
    fun isScheduleEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    /** Replaces the daily reminder with one whose first run falls at the next stored time. */
    fun reschedule(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = Calendar.getInstance()
        // The defaults are 09:00 when no hour or minute is stored. The stored values are Longs, so
        // they are read with getLong and narrowed.
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, prefs.getLong(KEY_HOUR, 9L).toInt())
            set(Calendar.MINUTE, prefs.getLong(KEY_MINUTE, 0L).toInt())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time equal to or before now moves to the next day. For example, at 08:00 with
            // 07:30 stored, the next run is tomorrow at 07:30, a delay of 23.5 hours. At 07:00 the
            // delay is 30 minutes.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        // The initial delay aligns the first run with the stored time, and the 24-hour period
        // repeats it daily.
        val request = PeriodicWorkRequestBuilder<ReminderWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .build()
        // CANCEL_AND_REENQUEUE replaces any existing reminder, so a changed time takes effect at
        // once. This differs from the daily backup, which keeps its existing work on reschedule.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            REMINDER_WORK_NAME,
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            request,
        )
    }

    /** Shows the daily reminder while the Dart side keeps it enabled. */
    class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            // A disabled reminder still returns success, so the periodic work stays scheduled and
            // resumes showing once the flag is set again.
            if (isScheduleEnabled(applicationContext)) {
                showNotification(applicationContext, "Archivly", "Your daily journal reminder", REMINDER_ID, null, null)
            }
            return Result.success()
        }
    }
}
