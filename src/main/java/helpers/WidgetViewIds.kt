/*
 * Exposes the generated view ids of the journal widget layout under the helpers package.
 */
package helpers

import com.teldeto.archivly.archivly.R

/** Views of the home-screen widget that JournalWidgetProvider fills. */
object WidgetViewIds {
    val container = R.id.widget_container
    val title = R.id.widget_title
    val lines = R.id.widget_lines
    val last = R.id.widget_last
}
