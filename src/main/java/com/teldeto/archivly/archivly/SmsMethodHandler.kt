/*
 * Exposes SMS sending and SIM subscription queries to Flutter over a method channel. onMethodCall
 * dispatches on the method name: permission, support and SIM queries are answered at once on the
 * calling thread. sendSms first validates its arguments, checks that the manifest declares
 * SEND_SMS and that it is granted, then queues the send on one shared background thread. That task
 * picks an SmsManager, per subscription when an active ID is given, sends the body as one or more
 * parts, and posts a result map back through the main-looper Handler. Send outcomes come back as
 * maps with a success flag and an error code.
 */
package com.teldeto.archivly.archivly

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Dedicated MethodChannel handler for telephony operations.
 *
 * Security:
 * - Uses SubscriptionManager.getActiveSubscriptionInfoList() → system-managed
 *   subscription IDs only; a requested subscription ID must be in that list.
 * - Messages are sent on a background executor; replies are posted to the main thread.
 */
class SmsMethodHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * Replies from the background send thread are posted through this main-looper handler, since
     * Flutter expects MethodChannel results on the platform thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Holds the same five names that onMethodCall dispatches; getSupportedMethods returns it.
        private val supportedMethods = setOf(
            "hasSendSmsPermission",
            "isSendSmsSupported",
            "getSimCards",
            "getActiveSubscriptionIds",
            "sendSms",
        )

        // Lives in the companion, so every handler instance shares one thread and queued sends run
        // one at a time, in submission order.
        private val sendExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        fun getSupportedMethods(): Set<String> = supportedMethods

        fun hasSendSmsPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED

        // Reports whether the app's manifest requests SEND_SMS, not whether it is granted; any
        // exception while reading package info yields false.
        fun isSendSmsSupported(context: Context): Boolean {
            return try {
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_PERMISSIONS,
                    )
                }
                // requestedPermissions can be null when nothing is declared; the comparison with
                // true maps null to false.
                val perms = packageInfo.requestedPermissions
                perms?.contains(Manifest.permission.SEND_SMS) == true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Registers the telephony MethodChannel on the given BinaryMessenger.
         * Uses applicationContext for SubscriptionManager and SmsManager access.
         */
        fun registerWith(
            messenger: BinaryMessenger,
            context: Context,
        ) {
            // Each registration builds a new handler around the application context rather than
            // the caller's context.
            MethodChannel(messenger, "com.teldeto.archivly/telephony").also { channel ->
                val appContext = context.applicationContext
                channel.setMethodCallHandler(SmsMethodHandler(appContext))
            }
        }

        // Every path posts exactly one reply to the main thread: SIM_UNAVAILABLE on the early
        // return, otherwise the payload built by the try.
        private fun sendSmsInBackground(
            subscriptionId: Int?,
            handler: SmsMethodHandler,
            body: String,
            address: String,
            result: MethodChannel.Result,
        ) {
            val payload: Map<String, Any> = try {
                // A subscription-specific manager is used only when an ID was given and the API is
                // 22 or higher; below that the ID is ignored and the default manager is used.
                val smsManager: SmsManager = if (subscriptionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    val activeSubs = handler.getSubscriptionInfos()
                    // For example, requested ID 3 with active IDs [1, 2] replies SIM_UNAVAILABLE
                    // and sends nothing. An empty list from getSubscriptionInfos rejects every ID.
                    if (activeSubs.none { it.subscriptionId == subscriptionId }) {
                        handler.mainHandler.post { replySimUnavailable(result) }
                        return
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        handler.context.getSystemService(SmsManager::class.java)
                            .createForSubscriptionId(subscriptionId)
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        handler.context.getSystemService(SmsManager::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        SmsManager.getDefault()
                    }
                }
                // divideMessage splits the body by SMS length; a body that fits in one message
                // yields one part and goes through sendTextMessage.
                val parts = smsManager.divideMessage(body)
                if (parts.size > 1) {
                    // No sent or delivery intents are passed, so success only means the call
                    // returned without throwing, not that the message was delivered.
                    smsManager.sendMultipartTextMessage(address, null, parts, null, null)
                } else {
                    smsManager.sendTextMessage(address, null, body, null, null)
                }
                mapOf("success" to true)
            } catch (e: SecurityException) {
                // A SecurityException at send time maps to the same PERMISSION_DENIED code as the
                // pre-check in handleSendSms.
                mapOf("success" to false, "error" to "PERMISSION_DENIED")
            } catch (e: Exception) {
                // Any other failure reports its exception message, or SMS_FAILED when the message
                // is null.
                mapOf("success" to false, "error" to (e.message ?: "SMS_FAILED"))
            }
            handler.mainHandler.post { replyWith(result, payload) }
        }

        private fun replySimUnavailable(result: MethodChannel.Result) {
            result.success(mapOf("success" to false, "error" to "SIM_UNAVAILABLE"))
        }

        private fun replyWith(result: MethodChannel.Result, payload: Map<String, Any>) {
            result.success(payload)
        }
    }

    /**
     * Returns an empty list below API 22, when the service is unavailable, when the list is null,
     * or on SecurityException, so callers cannot tell "no SIMs" from "not readable".
     */
    private fun getSubscriptionInfos(): List<SubscriptionInfo> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return emptyList()
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
            as? SubscriptionManager ?: return emptyList()
        return try {
            @Suppress("MissingPermission")
            manager.activeSubscriptionInfoList ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    private fun handleSendSms(call: MethodCall, result: MethodChannel.Result) {
        val address = call.argument<String>("address")
        val body = call.argument<String>("body")
        // A null subscriptionId selects the default SmsManager in sendSmsInBackground.
        val subscriptionId = call.argument<Int>("subscriptionId")

        // A missing or empty address or body both report INVALID_DESTINATION, before any
        // permission check.
        if (address.isNullOrEmpty() || body.isNullOrEmpty()) {
            result.success(mapOf("success" to false, "error" to "INVALID_DESTINATION"))
            return
        }

        // The manifest check runs before the runtime check, so an undeclared permission reports
        // SEND_SMS_NOT_SUPPORTED rather than PERMISSION_DENIED.
        if (!isSendSmsSupported(context)) {
            result.success(mapOf("success" to false, "error" to "SEND_SMS_NOT_SUPPORTED"))
            return
        }

        if (!hasSendSmsPermission(context)) {
            result.success(mapOf("success" to false, "error" to "PERMISSION_DENIED"))
            return
        }

        // This method returns at once; result is answered later from the executor via mainHandler.
        sendExecutor.execute {
            sendSmsInBackground(subscriptionId, this, body, address, result)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "hasSendSmsPermission" -> {
                result.success(hasSendSmsPermission(context))
            }
            "isSendSmsSupported" -> {
                result.success(isSendSmsSupported(context))
            }
            "getSimCards" -> {
                // displayName falls back to a 1-based slot label, so slot index 0 becomes "SIM 1";
                // carrierName and countryIso fall back to empty strings.
                val subs = getSubscriptionInfos().map { info ->
                    mapOf(
                        "subscriptionId" to info.subscriptionId,
                        "slotIndex" to info.simSlotIndex,
                        "displayName" to (info.displayName?.toString() ?: "SIM ${info.simSlotIndex + 1}"),
                        "carrierName" to (info.carrierName?.toString() ?: ""),
                        "countryIso" to (info.countryIso ?: ""),
                    )
                }
                result.success(subs)
            }
            "getActiveSubscriptionIds" -> {
                // Reads the same source as getSimCards, keeping only the IDs, so an empty list
                // here also covers API below 22 and denied access.
                val ids = getSubscriptionInfos().map { it.subscriptionId }
                result.success(ids)
            }
            "sendSms" -> handleSendSms(call, result)
            else -> result.notImplemented()
        }
    }
}
