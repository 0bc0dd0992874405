/*
 * Renders the airings home-screen widget with Glance. Rows and artwork are loaded once in
 * provideGlance, before provideContent, so the composition only reads them. The first row becomes
 * a hero and up to cells − 1 further rows become mini rows, where cells is derived from the
 * current widget height. An empty row list shows a prompt instead, and the header label follows
 * the saved flag returned with the rows.
 */
package eu.zalsato.app.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

class AiringsWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the real widget size, which cellsFor reads.
     */
    override val sizeMode = SizeMode.Exact
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val (rows, saved) = loadRows(context, "airings", 6)
        val art = artworkFor(context, rows, 4, 420, 420)

        provideContent {
            val cells = cellsFor(LocalSize.current.height.value)
            Column(
                GlanceModifier
                    .fillMaxSize()
                    .cornerRadius(20.dp)
                    .background(WidgetColors.background)
                    .padding(9.dp)
            ) {
                BrandMark(context, if (saved) "SAVED" else "AIRING")
                Spacer(GlanceModifier.height(7.dp))
                if (rows.isEmpty()) {
                    Text("Open CortexAnime once to load the season.", style = TextStyle(color = WidgetColors.dim, fontSize = 11.sp))
                } else {
                    Hero(context, rows.first(), art.firstOrNull(), if (cells > 1) 96 else 120, "ON AIR")
                    if (cells > 1) {
                        Spacer(GlanceModifier.height(6.dp))
                        // Art index i + 1 keeps pictures aligned with their rows because the hero
                        // used art[0]; with cells 3, rows 1 and 2 get art 1 and 2.
                        rows.drop(1).take(cells - 1).forEachIndexed { i, item ->
                            MiniRow(context, item, art.getOrNull(i + 1), null)
                            Spacer(GlanceModifier.height(4.dp))
                        }
                    }
                }
            }
        }
    }
}
