/*
 * Builds a home-screen widget from the release feed. Rows and artwork are loaded once in
 * provideGlance; the content lambda then reads the current height, works out how many cells fit,
 * and shows one large hero entry followed by compact rows. Artwork is matched to rows by index, so
 * both lists must stay in the same order.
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

/** Home-screen widget showing the latest entries of the release feed. */
class ReleasesWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the widget's real size, which cellsFor needs to fit rows
     * to the height.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val (rows, saved) = loadRows(context, "releases", 6)
        // Up to four images: index 0 for the hero and 1 to 3 for mini rows, so any later row gets
        // null.
        val art = artworkFor(context, rows, 4, 420, 420)
        WidgetArt.prune(context)

        provideContent {
            val cells = cellsFor(LocalSize.current.height.value)
            Column(
                modifier = GlanceModifier.fillMaxSize()
                    .cornerRadius(20.dp)
                    .background(WidgetColors.background)
                    .padding(9.dp),
            ) {
                BrandMark(context, if (saved) "SAVED" else "HU · ${rows.size} NEW")
                Spacer(GlanceModifier.height(7.dp))
                if (rows.isEmpty()) {
                    Text(
                        "Open CortexAnime once to load the release feed.",
                        style = TextStyle(color = WidgetColors.dim, fontSize = 11.sp),
                    )
                } else {
                    // The hero gets 120 when it stands alone and 96 when mini rows share the
                    // space.
                    Hero(
                        context, rows.first(), art.firstOrNull(),
                        if (cells <= 1) 120 else 96, "NEW",
                    )
                    // With cells = 3, rows 1 and 2 follow the hero, paired with art[1] and art[2];
                    // a cells value of 1 or less shows the hero alone.
                    if (cells > 1) {
                        Spacer(GlanceModifier.height(6.dp))
                        // The first artwork belongs to the hero, so mini rows start at index 1.
                        rows.drop(1).take(cells - 1).forEachIndexed { i, row ->
                            MiniRow(context, row, art.getOrNull(i + 1), if (row.isNew) "NEW" else null)
                            Spacer(GlanceModifier.height(4.dp))
                        }
                    }
                }
            }
        }
    }
}
