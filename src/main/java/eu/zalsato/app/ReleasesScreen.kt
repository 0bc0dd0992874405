package eu.zalsato.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * How long ago a moment was, from the device clock: under a minute (or in the future) gives
 * "just now", then whole units rounded down: "5 min ago", "3 h ago", "2 d ago".
 */
fun ageText(at: Long): String {
    val seconds = (System.currentTimeMillis() - at) / 1000
    return when {
        seconds < 60 -> "just now"
        seconds < 3600 -> "${seconds / 60} min ago"
        seconds < 86400 -> "${seconds / 3600} h ago"
        else -> "${seconds / 86400} d ago"
    }
}

/**
 * The feed newest first. A repeated animeId-episode pair is kept once, because lazy lists key
 * their rows by Release.id and a repeated key would crash them.
 */
internal fun newestReleases(releases: List<Release>): List<Release> =
    releases.distinctBy { it.id }.sortedByDescending { it.timestamp }

@Composable
fun ReleasesScreen(state: AppState, onAnime: (Anime) -> Unit, onDiscover: () -> Unit) {
    val releases = newestReleases(state.releases)
    val failure = state.releasesError
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column {
                Text("New episodes", fontSize = 24.sp, fontWeight = FontWeight.Black, color = Cx.text)
                Text("Hungarian releases, newest first", color = Cx.textFaint, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
            }
        }
        // AppState sets releasesError only while no release is loaded, so the card and the rows
        // never show together.
        if (failure != null) {
            item { ErrorCard(failure) { state.refreshReleases(force = true) } }
        } else if (releases.isEmpty()) {
            item {
                Column {
                    EmptyState("No new episodes yet", "Fresh Hungarian releases will appear here.")
                    Box(Modifier.testTag("discover")) { PrimaryButton("Discover anime", Icons.Filled.Explore, onDiscover) }
                }
            }
        }
        items(releases, key = { it.id }) { release -> ReleaseRow(state, release, onAnime) }
    }
}

@Composable
private fun ReleaseRow(state: AppState, release: Release, onAnime: (Anime) -> Unit) {
    // The anime is looked up when tapped, so a row whose series is unknown does nothing.
    val open = remember(state, release, onAnime) { HomeReleaseOpenClick(state, release, onAnime) }
    GlassPanel(Modifier.fillMaxWidth().testTag("release-row").clickable(onClick = open), 18) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Cover(release.cover, Modifier.size(48.dp, 66.dp), 10)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                if (release.isNewSeries) Pill("NEW SERIES", Cx.mint)
                Text(release.cleanTitle, color = Cx.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("EP ${release.episode} · ${ageText(release.timestamp)}", color = Cx.textDim, fontSize = 11.sp)
            }
            Icon(Icons.Filled.PlayArrow, null, tint = Cx.purple)
        }
    }
}
