/*
 * Renders a profile section that shows up to six recent watch-history entries as tappable rows, or
 * a hint line when there are none. Reading historyState.value inside the composable makes it
 * recompose when that state changes. Each row looks up its series through appState by the entry's
 * id and passes it to onOpenAnime when tapped.
 */
package eu.zalsato.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ProfileHistoryItems(
    private val historyState: MutableState<List<HistoryEntry>>,
    private val appState: AppState,
    private val onOpenAnime: (Anime) -> Unit
) {
    @Composable
    operator fun invoke() {
        if (historyState.value.isEmpty()) {
            Text("Series you start will show up here and on the home screen.", color = Cx.textDim, fontSize = 12.sp)
        } else {
            // Only the first six entries in the list's existing order are drawn, so anything from
            // index 6 on never appears here.
            historyState.value.take(6).forEach { entry ->
                val anime = appState.animeById(entry.animeId)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { anime?.let(onOpenAnime) }
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Cover(entry.cover, Modifier.size(32.dp, 44.dp), 8)
                    Spacer(Modifier.width(10.dp))
                    // Weight 1f gives the text whatever width remains after the cover, spacer and
                    // icon, so a long title is ellipsized instead of pushing the icon off the row.
                    Column(Modifier.weight(1f)) {
                        Text(entry.title, color = Cx.text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // An entry at episode 3 reads as "EP 3 · " followed by whatever ageText
                        // returns for entry.at.
                        Text("EP ${entry.episode} · ${ageText(entry.at)}", color = Cx.textDim, fontSize = 10.sp)
                    }
                    Icon(Icons.Filled.PlayArrow, null, tint = Cx.purple)
                }
            }
        }
    }
}
