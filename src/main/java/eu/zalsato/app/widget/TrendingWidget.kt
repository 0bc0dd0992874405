/*
 * Draws a ranking widget: rank 1 appears as a large hero card with a number-one badge on top, and
 * further ranks follow as compact rows if the height allows. Rows and artwork are loaded once
 * before provideContent, and the composition only reads them. SizeMode.Exact makes LocalSize
 * report the widget's actual size, which decides how many cells are shown.
 */
package eu.zalsato.app.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

class TrendingWidget : GlanceAppWidget() {
    override val sizeMode = SizeMode.Exact
    override suspend fun provideGlance(
        context: Context,
        id: GlanceId
    ) {
        // The suspend loads run here, outside the composition, and ask for at most 5 rows; the
        // saved flag only changes the header label.
        val (rows, saved) = loadRows(context, "trending", 5)
        // Artwork positions match row positions, so position 0 belongs to the hero and later
        // positions to the list rows.
        val artwork = artworkFor(context, rows, count = 3, width = 460, height = 560)

        provideContent {
            // The current height in dp picks the cell count; for example, 3 cells gives the hero
            // plus ranks 2 and 3.
            val cells = cellsFor(LocalSize.current.height.value)
            val top = rows.firstOrNull()

            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .cornerRadius(20.dp)
                    .background(WidgetColors.background)
                    .padding(9.dp)
            ) {
                BrandMark(context, if (saved) "SAVED" else "TOP 1")
                Spacer(GlanceModifier.height(7.dp))
                // With no rows, a prompt replaces the hero and the list.
                if (top == null) {
                    Text(
                        text = "Open CortexAnime to load the ranking.",
                        style = TextStyle(color = WidgetColors.dim, fontSize = 11.sp)
                    )
                } else {
                    Box(modifier = GlanceModifier.fillMaxWidth()) {
                        // The hero grows from 100 to 118 dp when no list rows sit below it.
                        Hero(
                            context = context,
                            row = top,
                            bitmap = artwork.firstOrNull(),
                            height = if (cells <= 1) 118 else 100,
                            badge = "TRENDING"
                        )
                        // This box is declared after the hero, so it stacks on top of it and pins
                        // the badge to the top-start corner.
                        Box(
                            modifier = GlanceModifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart
                        ) { WidgetFragments.numberOneBadge() }
                    }
                    if (cells > 1) {
                        Spacer(GlanceModifier.height(6.dp))
                        // The hero holds rank 1 and the first artwork, so the list starts at rank 2.
                        rows.drop(1).take(cells - 1).forEachIndexed { index, anime ->
                            Row(
                                modifier = GlanceModifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // forEachIndexed counts from 0 after drop(1), so adding 2 gives
                                // the shown rank: index 0 prints "2".
                                Text(
                                    text = (index + 2).toString(),
                                    modifier = GlanceModifier.width(16.dp),
                                    style = TextStyle(
                                        color = WidgetColors.mint,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                                // Artwork 0 went to the hero, so this row takes index + 1, and
                                // getOrNull passes null once the artwork list runs out.
                                MiniRow(context, anime, artwork.getOrNull(index + 1), null)
                            }
                            Spacer(GlanceModifier.height(4.dp))
                        }
                    }
                }
            }
        }
    }
}
