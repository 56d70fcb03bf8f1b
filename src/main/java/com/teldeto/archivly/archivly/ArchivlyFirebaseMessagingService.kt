/*
 * Handles incoming FCM messages and token refreshes. When the app has registered a push listener,
 * each message is repackaged as a title/body/data map and delivered on the main thread. Otherwise,
 * only data-only messages are turned into a local notification through NotificationHelper.
 * Listeners live in the companion, so they can be set or cleared from any thread at any time.
 */
package com.teldeto.archivly.archivly

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import helpers.NotificationHelper

/**
 * Forwards FCM messages and token refreshes to optional listeners on the main thread.
 * Without a push listener, data-only messages are shown as local notifications.
 */
class ArchivlyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Copied into a mutable HashMap so the payload does not share the message's own map.
        val dataMap = HashMap<String, String>(remoteMessage.data)
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        // The volatile field is read once, so the null check and the posted call use the same
        // listener even if another thread clears it in between.
        val listener = pushEventListener
        if (listener != null) {
            val payload =
                hashMapOf(
                    "title" to title,
                    "body" to body,
                    "data" to dataMap,
                )
            mainHandler.post { listener(payload) }
            return
        }
        // Messages that carry a notification block are not handled here when no listener is set.
        if (remoteMessage.notification == null) {
            val parsed = NotificationHelper.resolveContent(title, body, dataMap)
            NotificationHelper.showNotification(
                applicationContext,
                parsed.first,
                parsed.second,
                parsed.third,
                dataMap["providerCode"]?.let { code -> "prov-$code" },
                dataMap["deepLink"] ?: dataMap["eventId"]?.let { id -> "archivly://forward/$id" },
            )
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val listener = tokenRefreshListener ?: return
        mainHandler.post { listener(token) }
    }

    companion object {
        /**
         * Marked volatile so a listener set on one thread is seen by the service thread.
         */
        @Volatile
        var pushEventListener: ((Map<String, Any?>) -> Unit)? = null

        @Volatile
        var tokenRefreshListener: ((String) -> Unit)? = null

        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
