/*
 * Draws one tile of the episode grid. It reads the episode number from the shared items list at
 * the given index and wraps it with onPlay in a remembered DetailPlayClick. It then renders the
 * number centred in a rounded, bordered box that calls the handler when tapped.
 */
package eu.zalsato.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of one episode tile in the episode grid: the episode number, clickable to play it.
 */
internal class DetailGridItemContent(private val items: List<Any?>, private val onPlay: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Every entry in items must be an Int, or this cast throws ClassCastException; an index
        // past the list's end throws as well.
        val n = items[i] as Int
        // Remembered per tile so the click handler stays stable across recompositions.
        val handlePlay = remember(onPlay, n) { DetailPlayClick(onPlay, n) }
        // Clipping comes before background so the fill takes the 14dp rounded shape, and the
        // border reuses that shape so its outline matches the fill's edges.
        Box(
            Modifier.height(52.dp).clip(RoundedCornerShape(14.dp)).background(Cx.panel)
                .border(1.dp, Cx.hairline, RoundedCornerShape(14.dp)).pressScale().clickable(onClick = handlePlay),
            contentAlignment = Alignment.Center,
        ) { Text(n.toString(), color = Cx.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}
