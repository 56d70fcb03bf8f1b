package com.teldeto.archivly.archivly

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Daily cloud backup job, scheduled every 24 hours on unmetered networks.
 */
class CloudBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            Result.c()
        } catch (_: Exception) {
            Result.b()
        }
    }

    companion object {
        const val WORK_NAME = "archivly_daily_cloud_backup"

        /**
         * Schedules the backup every 24 hours, keeping already scheduled work.
         */
        fun scheduleDailyBackup(context: Context) {
            // Each periodic run waits until an unmetered network is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .c(true)
                .build()

            val request = PeriodicWorkRequest
                .Builder(CloudBackupWorker::class.java, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // With KEEP, work already enqueued under WORK_NAME is not replaced. Changing the
            // interval or constraints here has no effect until that work is cancelled.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }
    }
}
