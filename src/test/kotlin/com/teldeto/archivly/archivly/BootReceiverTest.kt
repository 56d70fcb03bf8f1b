/*
 * Checks the boot receiver. BOOT_COMPLETED and QUICKBOOT_POWERON each enqueue one immediate sweep
 * and leave exactly one of each periodic schedule, while any other action enqueues nothing.
 */
package com.teldeto.archivly.archivly

import android.content.Intent
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test

class BootReceiverTest : AppTest() {
    /**
     * One-off sweeps are told apart from the periodic sweep by having no periodicityInfo.
     */
    private fun WorkManager.immediateSweeps() =
        enqueuedOf(ReconciliationSweepWorker::class.java).filter { it.periodicityInfo == null }

    @Test
    fun eachBootActionSweepsAtOnceAndKeepsOnePeriodicScheduleEach() {
        val workManager = testWorkManager()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        BootReceiver().onReceive(app, Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertEquals(2, workManager.immediateSweeps().size)
        // Two boots still leave one of each periodic work, so the schedules are unique rather than
        // added per boot.
        assertEquals(listOf(1, 1, 1), workManager.periodicCounts())
    }

    @Test
    fun otherActionEnqueuesNothing() {
        val workManager = testWorkManager()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(0, workManager.immediateSweeps().size)
        assertEquals(listOf(0, 0, 0), workManager.periodicCounts())
    }
}
