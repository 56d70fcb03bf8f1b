/*
 * Renders every placed journal widget from a JSON snapshot that the Flutter side writes to shared
 * preferences. updateWidgets parses the snapshot into title, lines and last text, falling back to
 * defaults. It then builds one click intent that opens MainActivity and pushes identical
 * RemoteViews to each widget id. updateAll finds the ids itself, so it can be called from outside
 * a widget broadcast.
 */
package com.teldeto.archivly.archivly

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import helpers.WidgetLayouts
import helpers.WidgetViewIds
import org.json.JSONObject

/**
 * Home-screen widget showing the journal snapshot stored in Flutter's
 * shared preferences under [KEY].
 */
class JournalWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        private const val PREFS = "FlutterSharedPreferences"
        /**
         * The Flutter shared_preferences plugin stores keys with a "flutter." prefix in the
         * "FlutterSharedPreferences" file.
         */
        private const val KEY = "flutter.archivly_widget_snapshot_v1"

        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, JournalWidgetProvider::class.java))
            // When no widget is placed, nothing is parsed or updated.
            if (ids.isNotEmpty()) updateWidgets(context, mgr, ids)
        }

        fun updateWidgets(context: Context, mgr: AppWidgetManager, ids: IntArray) {
            // These defaults are shown when no snapshot is stored.
            var title = "Archivly"
            var body = ""
            var last = ""
            try {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val raw = prefs.getString(KEY, null)
                if (raw != null) {
                    // The expected snapshot is an object with "title", a "lines" array and "last".
                    // For example, lines ["a","b"] become the two-line body "a\nb", and missing
                    // keys leave the defaults.
                    val json = JSONObject(raw)
                    title = json.optString("title", "Archivly")
                    val lines = json.optJSONArray("lines")
                    body = if (lines != null) {
                        (0 until lines.length()).joinToString("\n") { i -> lines.optString(i) }
                    } else {
                        ""
                    }
                    last = json.optString("last", "")
                }
            } catch (_: Exception) {
                // Malformed snapshot: keep the defaults
            }

            val openApp = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // All widgets share one PendingIntent with request code 0. FLAG_UPDATE_CURRENT
            // refreshes its extras in place, and FLAG_IMMUTABLE is required on Android 12 and
            // later.
            val pending = PendingIntent.getActivity(
                context,
                0,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // Every widget id gets the same content, but a fresh RemoteViews object is built for
            // each one.
            for (appWidgetId in ids) {
                val views = RemoteViews(context.packageName, WidgetLayouts.journalWidget).apply {
                    setTextViewText(WidgetViewIds.title, title)
                    setTextViewText(WidgetViewIds.lines, body)
                    setTextViewText(WidgetViewIds.last, last)
                    setOnClickPendingIntent(WidgetViewIds.container, pending)
                }
                mgr.updateAppWidget(appWidgetId, views)
            }
        }
    }
}
