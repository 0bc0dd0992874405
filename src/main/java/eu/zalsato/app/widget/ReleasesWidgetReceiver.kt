/*
 * Registers ReleasesWidget with the system, so widget broadcasts reach that instance.
 */
package eu.zalsato.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ReleasesWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ReleasesWidget()
}
