/*
 * Exercises SmsMethodHandler as the Dart side would: refused sends, sends through a chosen SIM,
 * SIM listing and unsupported methods. Before each test the handler is registered on an engine's
 * platform side, an entrypoint opens the channel on the Dart side and two active SIMs are faked.
 * Tests then talk only through call, which waits for the Reply.
 */
package com.teldeto.archivly.archivly

import android.Manifest
import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class SmsMethodHandlerTest : AppTest() {
    private lateinit var telephony: MethodChannel
    // The chosen SIM's manager: the default one asks a telephony service that Robolectric lacks.
    private fun sim(id: Int) = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(id))

    @Before
    fun joinTelephonyChannel() {
        // The lambda gets the Dart side of the engine's channels and runs only inside
        // executeDartEntrypoint, which must therefore come before the lateinit telephony is used.
        DartExecutor.dartEntrypoints["telephonyTest"] = { dart -> telephony = MethodChannel(dart, "com.teldeto.archivly/telephony") }
        val engine = FlutterEngine(app)
        SmsMethodHandler.registerWith(engine.dartExecutor.binaryMessenger, app)
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint("", "telephonyTest"))
        val subscriptions = shadowOf(app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
        // SIM 7 carries every detail in slot 0, while SIM 9 in slot 1 has only its id and slot, so
        // its listing must show the fallback name.
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setDisplayName("Work")
                .setCarrierName("Carrier").setCountryIso("us").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(9).setSimSlotIndex(1).buildSubscriptionInfo(),
        )
    }

    /**
     * Idles the main looper until any of the three answers arrives; a call that is never answered
     * fails after idleUntil's ten seconds.
     */
    private fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        telephony.invokeMethod(method, arguments, reply)
        idleUntil { reply.answered }
        return reply
    }

    /**
     * subscriptionId goes in even when null, so all three keys are always sent.
     */
    private fun send(body: String, address: String = "+15550001", subscriptionId: Int? = null) =
        call("sendSms", mapOf("address" to address, "body" to body, "subscriptionId" to subscriptionId)).value

    @Test
    fun sendRefusesInvalidDestinationAndMissingGrant() {
        // No SEND_SMS grant exists in this test, so an empty address or an empty body is refused
        // as INVALID_DESTINATION before permission is checked.
        assertEquals(mapOf("success" to false, "error" to "INVALID_DESTINATION"), send("hi", address = ""))
        assertEquals(mapOf("success" to false, "error" to "INVALID_DESTINATION"), send(""))
        assertEquals(mapOf("success" to false, "error" to "PERMISSION_DENIED"), send("hi"))
    }

    @Test
    fun grantedSendGoesAsOneTextOrMultipart() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        assertEquals(mapOf("success" to true), send("short", subscriptionId = 7))
        assertEquals("short", sim(7).lastSentTextMessageParams.text)
        // 400 characters exceed the 160 of one GSM-7 SMS, so the multipart path must be taken.
        val long = "x".repeat(400)
        assertEquals(mapOf("success" to true), send(long, subscriptionId = 7))
        assertEquals(long, sim(7).lastSentMultipartTextMessageParams.parts.joinToString(""))
    }

    @Test
    fun unknownSubscriptionIsUnavailableAndSendsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // 42 is not among the active subscriptions 7 and 9.
        assertEquals(mapOf("success" to false, "error" to "SIM_UNAVAILABLE"), send("hi", subscriptionId = 42))
        assertNull(sim(42).lastSentTextMessageParams)
    }

    @Test
    fun listsActiveSimsWithFallbackName() {
        assertEquals(listOf(7, 9), call("getActiveSubscriptionIds").value)
        val sims = call("getSimCards").value as List<*>
        assertEquals(
            mapOf("subscriptionId" to 7, "slotIndex" to 0, "displayName" to "Work", "carrierName" to "Carrier", "countryIso" to "us"),
            sims[0],
        )
        assertEquals("SIM 2", (sims[1] as Map<*, *>)["displayName"])
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("deleteAllSms").notImplemented)
        // Every advertised method must reach a handler branch, even when called with no arguments.
        assertTrue(SmsMethodHandler.getSupportedMethods().all { !call(it).notImplemented })
    }
}
