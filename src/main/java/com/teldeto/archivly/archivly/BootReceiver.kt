/*
 * After a reboot, restarts every background job the app relies on. It enqueues one immediate
 * reconciliation sweep and re-registers the 6-hour periodic sweep. It then reschedules exports,
 * the notification schedule if enabled, and the daily cloud backup. Only the two boot actions
 * checked in onReceive trigger any of this.
 */
package com.teldeto.archivly.archivly

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import helpers.NotificationHelper
import java.util.concurrent.TimeUnit

/**
 * Reschedules background work after device reboot.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Besides the standard boot broadcast, the quick-boot action is also accepted so that
        // devices sending it are covered.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON"
        ) {
            val workManager = WorkManager.getInstance(context.applicationContext)

            // Run an immediate sweep
            val immediateSweep = OneTimeWorkRequest
                .Builder(ReconciliationSweepWorker::class.java)
                .build()
            // This is a plain enqueue, not unique work, so each boot adds its own one-time sweep.
            workManager.enqueue(immediateSweep)

            // Reschedule 6-hour periodic
            schedulePeriodicReconciliation(context)

            // Reschedule scheduled exports
            try {
                // Each later step has its own try block, so an exception in one is swallowed and
                // does not stop the steps after it.
                ScheduledExportWorker.schedule(context)
            } catch (_: Exception) {}

            // Restore scheduled notifications if enabled
            try {
                if (NotificationHelper.isScheduleEnabled(context)) {
                    NotificationHelper.reschedule(context)
                }
            } catch (_: Exception) {}

            // Reschedule daily cloud backup
            try {
                CloudBackupWorker.scheduleDailyBackup(context)
            } catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * With KEEP, an already registered work item under WORK_NAME stays in place. Calling this
         * on every boot therefore does not restart the 6-hour interval.
         */
        fun schedulePeriodicReconciliation(context: Context) {
            val request = PeriodicWorkRequest
                .Builder(ReconciliationSweepWorker::class.java, 6, TimeUnit.HOURS)
                .build()

            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    ReconciliationSweepWorker.WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }
    }
}
