/*
 * Connects AiringsWidget to the platform's app-widget broadcasts by exposing it as this receiver's
 * Glance widget.
 */
package eu.zalsato.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class AiringsWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AiringsWidget()
}
