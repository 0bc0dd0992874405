/*
 * Supplies a TrendingWidget to Glance's receiver so the system can update and display it.
 */
package eu.zalsato.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class TrendingWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TrendingWidget()
}
