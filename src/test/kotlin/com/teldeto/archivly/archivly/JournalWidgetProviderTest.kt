/*
 * Places journal widgets through Robolectric's shadow AppWidgetManager, which runs the provider's
 * update. It then reads the title, lines and last text views to check the stored snapshot, the
 * defaults and the tap target.
 */
package com.teldeto.archivly.archivly

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class JournalWidgetProviderTest : AppTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    private fun texts(id: Int): List<String> {
        val view = widgets.getViewFor(id)
        return listOf(R.id.widget_title, R.id.widget_lines, R.id.widget_last)
            .map { view.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun storedSnapshotShowsOnEveryPlacedWidget() {
        // The snapshot is stored before the widgets are placed, so their first update already
        // shows it.
        putWidgetSnapshot("""{"title":"Journal","lines":["a",2],"last":"today"}""")
        val ids = widgets.createWidgets(JournalWidgetProvider::class.java, R.layout.journal_widget, 2)
        // The lines array is joined with newlines, and the number 2 is shown as "2".
        for (id in ids) assertEquals(listOf("Journal", "a\n2", "today"), texts(id))
    }

    @Test
    fun malformedOrMissingSnapshotShowsDefaults() {
        val none = widgets.createWidget(JournalWidgetProvider::class.java, R.layout.journal_widget)
        // With no snapshot stored, the title falls back to Archivly and the other two views stay
        // empty.
        assertEquals(listOf("Archivly", "", ""), texts(none))
        putWidgetSnapshot("{not json")
        // updateAll redraws every placed widget from the store. Unparseable JSON leaves the
        // defaults.
        JournalWidgetProvider.updateAll(app)
        assertEquals(listOf("Archivly", "", ""), texts(none))
    }

    @Test
    fun tapOpensMainActivity() {
        val id = widgets.createWidget(JournalWidgetProvider::class.java, R.layout.journal_widget)
        // Clicking the container fires its pending intent, which starts MainActivity.
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_container).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
