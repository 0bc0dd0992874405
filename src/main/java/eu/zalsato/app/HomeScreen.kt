package eu.zalsato.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

@Composable
fun HomeScreen(
    state: AppState,
    onAnime: (Anime) -> Unit,
    onNewEpisodes: () -> Unit,
    onGenre: (String) -> Unit,
    onInfo: (InfoKind) -> Unit,
) {
    // The only caller of refreshHome. It runs whenever Home enters composition, but a tab switch
    // back to Home does not refetch once trending is loaded.
    LaunchedEffect(Unit) { if (state.trending.isEmpty()) state.refreshHome() }

    // Rows key their items by id, so each list is made distinct first; a repeated key would crash
    // the row.
    val trending = state.trending.distinctBy { it.id }
    val seasonal = state.seasonal.distinctBy { it.id }
    val catalog = state.huCatalog.distinctBy { it.id }
    val releases = newestReleases(state.releases).take(12)
    val genres = remember(catalog, trending, seasonal) {
        (catalog + trending + seasonal).flatMap { it.genres }.filter { it.isNotBlank() }.distinct().sorted()
    }
    val openA: (Anime) -> () -> Unit = { HomeAnimeOpenClickA(onAnime, it) }
    val openB: (Anime) -> () -> Unit = { HomeAnimeOpenClickB(onAnime, it) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(14.dp))
        CortexHeader(onRefresh = { state.refreshHome(); state.refreshCatalog(); state.refreshReleases(force = true) })
        Spacer(Modifier.height(16.dp))

        if (state.loading && trending.isEmpty() && seasonal.isEmpty() && catalog.isEmpty()) {
            LoadingBlock(260)
            Spacer(Modifier.height(12.dp))
        }
        state.homeError?.let { ErrorCard(it) { state.refreshHome() }; Spacer(Modifier.height(12.dp)) }
        state.catalogError?.let { ErrorCard(it) { state.refreshCatalog() }; Spacer(Modifier.height(12.dp)) }

        HeroPager(trending.take(5), openA)

        if (state.history.isNotEmpty()) {
            SectionHeading("Continue watching")
            Spacer(Modifier.height(10.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                state.history.take(6).forEach { entry ->
                    val anime = state.animeById(entry.animeId)
                    // An entry whose series is not loaded is shown but does nothing when tapped.
                    val open: () -> Unit = anime?.let { openB(it) } ?: {}
                    QuickTile(
                        Icons.Filled.PlayArrow,
                        entry.title,
                        "EP ${entry.episode} · ${ageText(entry.at)}",
                        Modifier.width(210.dp).testTag("continue-watching"),
                        onClick = open,
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
        }

        SectionHeading("New episodes") {
            Text(
                "See all",
                color = Cx.purple,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("new-episodes").clickable(onClick = onNewEpisodes).padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        if (releases.isNotEmpty()) ReleaseStrip(state, releases, onAnime)
        Spacer(Modifier.height(22.dp))

        AnimeRail("Trending now", trending, openA)
        AnimeRail("This season", seasonal, openA)
        AnimeRail("With Hungarian subtitles", catalog, openB)

        if (genres.isNotEmpty()) {
            SectionHeading("Genres")
            Spacer(Modifier.height(10.dp))
            GenreRow(genres, onGenre)
            Spacer(Modifier.height(12.dp))
        }

        FooterLinks(onInfo)
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun HeroPager(heroes: List<Anime>, open: (Anime) -> () -> Unit) {
    if (heroes.isEmpty()) return
    val pager = rememberPagerState(pageCount = { heroes.size })
    HorizontalPager(pager, Modifier.fillMaxWidth().height(230.dp), pageSpacing = 12.dp) { page ->
        val anime = heroes[page]
        val onClick = remember(anime, open) { open(anime) }
        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)).testTag("home-hero").clickable(onClick = onClick)) {
            Cover(anime.banner ?: anime.cover, Modifier.fillMaxSize(), 24)
            // heroScrim is black whatever the theme, so the text over it stays white.
            Box(Modifier.fillMaxSize().background(Cx.heroScrim))
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Pill("TRENDING #${page + 1}", Cx.yellow)
                    if (anime.hasHungarian) Pill("HU", Cx.mint)
                }
                Text(anime.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (anime.plainSynopsis.isNotEmpty()) {
                    Text(anime.plainSynopsis, color = Color.White.copy(alpha = 0.72f), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { PageDots(heroes.size, pager.currentPage) }
    Spacer(Modifier.height(22.dp))
}

/**
 * A headed row of tiles; an empty list shows nothing. LazyRow needs a non-null key, so the key is
 * the anime id, and HomeListDefaultContentType's null serves as every item's content type.
 */
@Composable
private fun AnimeRail(title: String, list: List<Anime>, open: (Anime) -> () -> Unit) {
    if (list.isEmpty()) return
    val keyOf = remember(list) { HomeListKey({ (it as Anime).id }, list) }
    val typeOf = remember(list) { HomeListContentType(HomeListDefaultContentType, list) }
    SectionHeading(title)
    Spacer(Modifier.height(10.dp))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(list.size, key = { i -> keyOf(i) ?: i }, contentType = typeOf) { i ->
            val anime = list[i]
            AnimeTile(anime, remember(anime, open) { open(anime) })
        }
    }
    Spacer(Modifier.height(22.dp))
}

@Composable
private fun ReleaseStrip(state: AppState, releases: List<Release>, onAnime: (Anime) -> Unit) {
    val keyOf = remember(releases) { HomeListKey({ (it as Release).id }, releases) }
    val typeOf = remember(releases) { HomeListContentType(HomeListDefaultContentType, releases) }
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Cx.purpleGlow).padding(12.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(releases.size, key = { i -> keyOf(i) ?: i }, contentType = typeOf) { i ->
                val release = releases[i]
                val open = remember(state, release, onAnime) { HomeReleaseOpenClick(state, release, onAnime) }
                Column(Modifier.width(112.dp).testTag("home-release").clickable(onClick = open)) {
                    Cover(release.cover, Modifier.fillMaxWidth().aspectRatio(0.68f), 14)
                    Text(
                        release.cleanTitle,
                        color = Cx.text,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    Text("EP ${release.episode} · ${ageText(release.timestamp)}", color = Cx.textFaint, fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
private fun GenreRow(genres: List<String>, onGenre: (String) -> Unit) {
    val keyOf = remember(genres) { HomeGenreKey({ it as String }, genres) }
    val typeOf = remember(genres) { HomeGenreContentType(HomeGenreDefaultContentType, genres) }
    val chip = remember(genres, onGenre) { HomeGenreItem(genres, onGenre) }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(genres.size, key = { i -> keyOf(i) ?: i }, contentType = typeOf) { i ->
            val scope = this
            // The chip has no modifier of its own, so the tag sits on a box of the chip's size.
            Box(Modifier.testTag("genre-${genres[i]}")) { chip(scope, i) }
        }
    }
}
