package eu.zalsato.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * One title: art, facts, synopsis and the grid of playable episodes 1..playableEpisodes.
 */
@Composable
fun DetailScreen(state: AppState, anime: Anime, onBack: () -> Unit, onPlay: (Int) -> Unit) {
    // The grid's items are the episode numbers; the DetailGrid* helpers read them by index.
    val items: List<Any?> = remember(anime) { (1..anime.playableEpisodes).toList() }
    // The episode number is the key; every tile shares the default (null) content type.
    val gridKey = remember(items) { DetailGridKey({ it as Int }, items) }
    val gridContentType = remember(items) { DetailGridContentType(DetailGridDefaultContentType, items) }
    val gridSpan = remember(items) { DetailGridSpan({ GridItemSpan(1) }, items) }
    val itemContent = remember(items, onPlay) { DetailGridItemContent(items, onPlay) }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(60.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { DetailHeader(anime, onBack) }
        if (items.isEmpty()) {
            // Search results carry no released count, so they have nothing to play here.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().testTag("detail-no-episodes")) {
                    EmptyState("No episodes to play", "This title has no playable episode here yet.")
                }
            }
        } else {
            items(
                count = items.size,
                key = { i -> gridKey(i) ?: i },
                span = { i -> gridSpan(this, i) },
                contentType = gridContentType,
            ) { i -> itemContent(this, i) }
        }
    }
}

@Composable
private fun DetailHeader(anime: Anime, onBack: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(24.dp))) {
            // The banner is wider, so it is preferred; the cover stands in when there is none.
            Cover(anime.banner ?: anime.cover, Modifier.fillMaxSize(), 24)
            Box(Modifier.matchParentSize().background(Cx.heroScrim))
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .testTag("detail-back")
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(20.dp), tint = Color.White) }
            Text(
                anime.title,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
            )
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Locale.US keeps the dot, as on the tiles.
            anime.score?.let { Pill(String.format(Locale.US, "%.1f", it), Cx.yellow) }
            anime.year?.let { Pill(it.toString(), Cx.cyan) }
            anime.format?.let { Pill(it) }
            anime.status?.let { Pill(it, Cx.mint) }
        }
        if (anime.genres.isNotEmpty()) {
            Text(anime.genres.joinToString(" · "), color = Cx.textDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        val synopsis = anime.plainSynopsis
        if (synopsis.isNotEmpty()) Text(synopsis, color = Cx.textDim, fontSize = 13.sp, lineHeight = 19.sp)
        SectionHeading("Episodes") {
            Text("${anime.playableEpisodes}", color = Cx.textFaint, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
