/*
 * Checks both result contracts. RequestMultiplePermissions must carry the names in its intent,
 * answer synchronously only when all are granted, and pair names with grant codes while treating a
 * cancel as empty. StartActivityForResult must pass its intent through and wrap the reply
 * unchanged.
 */
package com.teldeto.archivly.archivly

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.RequestMultiplePermissions
import androidx.activity.result.contract.StartActivityForResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ResultContractsTest : AppTest() {
    private val permissions = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)

    @Test
    fun permissionRequestCarriesThePermissions() {
        val intent = RequestMultiplePermissions().createIntent(app, permissions)
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", intent.action)
        assertArrayEquals(permissions, intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"))
    }

    @Test
    fun answersAtOnceOnlyWhenAllAreGranted() {
        // With only SEND_SMS granted, not every permission is held, so there is no synchronous
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        assertNull(RequestMultiplePermissions().getSynchronousResult(app, permissions))
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // Once both are granted, the answer maps each name to true.
        assertEquals(permissions.associateWith { true }, RequestMultiplePermissions().getSynchronousResult(app, permissions)?.value)
    }

    @Test
    fun replyPairsNamesWithGrantsAndCancelledGivesNothing() {
        val reply = Intent()
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
            .putExtra(
                "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED),
            )
        // Grant codes pair with names by position: GRANTED maps to true and DENIED to false.
        assertEquals(
            mapOf(Manifest.permission.SEND_SMS to true, Manifest.permission.RECEIVE_SMS to false),
            RequestMultiplePermissions().parseResult(Activity.RESULT_OK, reply),
        )
        // A cancelled reply gives an empty map even though it carries both arrays.
        assertEquals(emptyMap<String, Boolean>(), RequestMultiplePermissions().parseResult(Activity.RESULT_CANCELED, reply))
    }

    @Test
    fun activityResultContractPassesIntentAndWrapsReply() {
        val intent = Intent("x")
        // The contract returns the caller's own intent object, not a copy.
        assertSame(intent, StartActivityForResult().createIntent(app, intent))
        val result = StartActivityForResult().parseResult(Activity.RESULT_CANCELED, intent)
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        // The reply intent is wrapped as the very object passed in.
        assertSame(intent, result.data)
    }
}
