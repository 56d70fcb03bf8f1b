/*
 * Exposes the journal widget's generated layout id under the helpers package.
 */
package helpers

import com.teldeto.archivly.archivly.R

/** Layouts of the home-screen widget. */
object WidgetLayouts {
    val journalWidget = R.layout.journal_widget
}
