/*
 * Hosts the app's Compose UI and turns external links, update checks and launcher shortcuts into
 * navigation. MainActivity keeps the latest incoming data URI in Compose state, builds a light or
 * dark Material theme from the appearance store, and hands the URI to CortexRoot. CortexRoot holds
 * all navigation state in remembered variables and parses the link into a tab switch, an anime id
 * or an anime-and-episode pair. Those ids wait until the catalogue contains them, then open the
 * detail or player view. Overlays are chosen by early returns (player, then detail, what's new,
 * info), and otherwise the tab content with the update banner and BottomBar is shown.
 */
package eu.zalsato.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    // Data URI of the latest launch or new intent, consumed by the UI.
    private val pendingLink = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept until the UI callback clears it. A recreated activity handled its intent already.
        pendingLink.value = intent?.data.takeIf { savedInstanceState == null }
        Downloads.ensureChannel(this)
        setContent {
            // The LaunchedEffect is keyed on systemDark, so it runs again each time the system
            // theme flips and pushes the new value into the store.
            val appearance = AppearanceStore.get(LocalContext.current)
            val systemDark = isSystemInDarkTheme()
            LaunchedEffect(systemDark) {
                appearance.updateSystemDark(systemDark)
            }
            // Read the theme so this scope follows its changes.
            appearance.theme
            val isLight = appearance.isLight
            // Both branches set the same three colours, so the choice only changes the roles left
            // to the light or dark defaults, such as the on-colours.
            val colorScheme = if (isLight) {
                lightColorScheme(
                    primary = Cx.purple,
                    background = Cx.black,
                    surface = Cx.panel
                )
            } else {
                darkColorScheme(
                    primary = Cx.purple,
                    background = Cx.black,
                    surface = Cx.panel
                )
            }
            MaterialTheme(colorScheme = colorScheme) {
                // viewModel() ties AppState to the activity's ViewModelStore, so it outlives
                // configuration changes, whereas the plain remember state in CortexRoot starts
                // over on recreation.
                val state: AppState = viewModel()
                // The clear callback sets the link to null, which changes the key of CortexRoot's
                // link effect; the effect then restarts and returns at once.
                CortexRoot(state, pendingLink.value) { pendingLink.value = null }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current; onCreate reads the intent only when there is no saved state.
        setIntent(intent)
        pendingLink.value = intent.data
    }
}

/**
 * There is no back stack: each overlay closes straight back to the tab view, and the tab survives
 * because it lives here, above the overlays.
 */
@Composable
private fun CortexRoot(state: AppState, pending: Uri?, clearPending: () -> Unit) {
    var tab by remember { mutableStateOf(Tab.Home) }
    var detail by remember { mutableStateOf<Anime?>(null) }
    var playing by remember { mutableStateOf<Pair<Anime, Int>?>(null) }
    // linkId and linkPlay hold deep-link targets until animeById can resolve them. linkPlay pairs
    // an anime id with an episode number.
    var linkId by remember { mutableStateOf<Int?>(null) }
    var linkPlay by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var whatsNew by remember { mutableStateOf(false) }
    var searchSeed by remember { mutableStateOf<String?>(null) }
    // Kept as State objects rather than plain delegates so checkForUpdates and UpdateSheetContent
    // can write the phase and close the sheet themselves.
    val updatePhaseState = remember { mutableStateOf<UpdatePhase>(UpdatePhase.Idle) }
    var updatePhase by updatePhaseState
    val updateSheetState = remember { mutableStateOf(false) }
    var updateSheet by updateSheetState
    var info by remember { mutableStateOf<InfoKind?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Runs once when CortexRoot enters composition, in order: the catalogue, the releases, the
    // optional what's-new screen after 900 ms, and then the update check.
    LaunchedEffect(Unit) {
        state.refreshCatalog()
        state.refreshReleases()
        if (state.showsWhatsNew) {
            delay(900)
            whatsNew = true
        }
        // Update check: silent banner + one auto-opened dialog per new version.
        val release = Updates.check(context)
        updatePhase = if (release != null) UpdatePhase.Available(release) else UpdatePhase.Idle
        if (release != null) {
            val prefs = context.getSharedPreferences("cortex-anime-update", Context.MODE_PRIVATE)
            // The version is stored before the dialog opens, so dismissing it still counts as
            // seen. For example, seenVersion 41 and release 42 store 42, wait 1200 ms and open the
            // sheet; on the next launch 42 equals 42, so only the banner shows.
            if (prefs.getInt("seenVersion", 0) != release.versionCode) {
                prefs.edit().putInt("seenVersion", release.versionCode).apply()
                delay(1200)
                updateSheet = true
            }
        }
    }

    // External deep links open once.
    LaunchedEffect(pending) {
        // A null value is the normal state after clearPending, so nothing is handled twice.
        val link = pending ?: return@LaunchedEffect
        val host = link.host.orEmpty()
        val segments = link.path?.trim('/')?.split('/')?.filter { it.isNotBlank() }.orEmpty()
        if (host == "new" || segments.firstOrNull() == "new") {
            tab = Tab.Releases
            clearPending()
            return@LaunchedEffect
        }

        val watch = host == "watch" || segments.firstOrNull() == "watch"
        val animeId = if (watch) {
            if (host == "watch") link.pathSegments.getOrNull(0)?.toIntOrNull()
            else segments.getOrNull(1)?.toIntOrNull()
        } else if (host == "anime") {
            link.lastPathSegment?.toIntOrNull()
        } else if (segments.firstOrNull() == "anime") {
            segments.getOrNull(1)?.toIntOrNull()
        } else null

        if (animeId != null) {
            if (watch) {
                val episode = if (host == "watch") link.pathSegments.getOrNull(1)?.toIntOrNull() ?: 1
                              else segments.getOrNull(2)?.toIntOrNull() ?: 1
                linkPlay = animeId to episode
            } else {
                linkId = animeId
            }
        }
        clearPending()
    }
    // The catalogue and release sizes are keys, so the lookup is retried each time a list finishes
    // loading. The id stays pending until some lookup succeeds.
    LaunchedEffect(
        linkId,
        state.huCatalog.size,
        state.trending.size,
        state.releases.size,
    ) {
        val id = linkId ?: return@LaunchedEffect
        val anime = state.animeById(id)
        if (anime != null) {
            detail = anime
            linkId = null
        }
    }
    // Same retry scheme as for linkId, but the result opens the player directly on the requested
    // episode.
    LaunchedEffect(
        linkPlay,
        state.huCatalog.size,
        state.trending.size,
        state.releases.size,
    ) {
        val watch = linkPlay ?: return@LaunchedEffect
        val anime = state.animeById(watch.first)
        if (anime != null) {
            playing = anime to watch.second
            linkPlay = null
        }
    }

    // App shortcuts follow the actual Hungarian catalogue and open straight into deep links.
    LaunchedEffect(state.huCatalog.size) {
        // Returns early while fewer than three titles are loaded. Otherwise it publishes up to
        // four anime shortcuts plus the "new" shortcut, and runCatching discards any exception
        // thrown while building or publishing them.
        if (state.huCatalog.size < 3) return@LaunchedEffect
        runCatching {
            // The ids are stable ("anime-<id>") and setDynamicShortcuts replaces the whole dynamic
            // set. The URIs use the host forms that the link parser above accepts.
            val dynamic = state.huCatalog.take(4).map { anime ->
                ShortcutInfoCompat.Builder(state.application, "anime-${anime.id}")
                    .setShortLabel(anime.title.take(30))
                    .setLongLabel(anime.title)
                    .setIcon(IconCompat.createWithResource(state.application, R.mipmap.ic_launcher))
                    .setIntent(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("cortexanime://anime/${anime.id}"),
                            state.application,
                            MainActivity::class.java,
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    .build()
            }
            val newEpisodes = ShortcutInfoCompat.Builder(state.application, "new-hungarian")
                .setShortLabel("New in Hungarian")
                .setIcon(IconCompat.createWithResource(state.application, R.mipmap.ic_launcher))
                .setIntent(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("cortexanime://new"),
                        state.application,
                        MainActivity::class.java,
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                .build()
            ShortcutManagerCompat.setDynamicShortcuts(state.application, dynamic + newEpisodes)
        }
    }

    // Player overlays everything.
    playing?.let { (anime, ep) ->
        BackHandler { playing = null }
        // The return skips everything below, so the tabs, banner and dialog leave composition
        // while the player is shown.
        PlayerScreen(state, anime, ep) { playing = null }
        return
    }

    detail?.let { activeDetail ->
        BackHandler { detail = null }
        // Starting playback sets playing but leaves detail set, so closing the player falls back
        // to this detail view.
        MeshBackdrop { DetailScreen(state, activeDetail, { detail = null }) { ep -> playing = activeDetail to ep } }
        return
    }

    if (whatsNew) {
        // The back gesture and the screen's own close action both hide the screen and call
        // dismissWhatsNew.
        BackHandler { whatsNew = false; state.dismissWhatsNew() }
        MeshBackdrop {
            WhatsNewScreen { whatsNew = false; state.dismissWhatsNew() }
        }
        return
    }

    if (info != null) {
        // A delegated property cannot be smart-cast, so the elvis only satisfies the type. The
        // null check above means Faq is not reached here.
        val page = info ?: InfoKind.Faq
        BackHandler { info = null }
        MeshBackdrop { InfoScreen(page) { info = null } }
        return
    }

    // Version check: a small banner + a one-time dialog.
    val release = (updatePhase as? UpdatePhase.Ready)?.release
        ?: (updatePhase as? UpdatePhase.Downloading)?.release
        ?: (updatePhase as? UpdatePhase.Available)?.release
        // A failed download keeps its release, so the sheet stays open with the message and a retry.
        ?: (updatePhase as? UpdatePhase.Failed)?.release

    MeshBackdrop {
        Column(Modifier.fillMaxSize()) {
            // Release is taken from Ready, then Downloading, then Available, then Failed; Idle leaves
            // it null and hides both banner and dialog.
            if (release != null) UpdateBanner(release) { updateSheet = true }
            // The dialog needs both the flag and a release. When the phase returns to Idle the
            // dialog disappears even if updateSheet is still true.
            if (updateSheet && release != null) {
                Dialog(onDismissRequest = { updateSheet = false }) {
                    UpdateSheetContent(release, scope, context, updatePhaseState, updateSheetState)
                }
            }
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopCenter,
            ) {
                Box(Modifier.fillMaxSize().widthIn(max = 560.dp)) {
                    // Home's genre callback seeds the search query and switches tab. SearchScreen
                    // reports the seed as consumed, which clears it so it applies only once.
                    when (tab) {
                        Tab.Home -> HomeScreen(
                            state,
                            onAnime = { detail = it },
                            onNewEpisodes = { tab = Tab.Releases },
                            onGenre = { genre -> searchSeed = genre; tab = Tab.Search },
                            onInfo = { info = it },
                        )
                        Tab.Search -> SearchScreen(
                            state,
                            onAnime = { detail = it },
                            seedQuery = searchSeed,
                            onSeedConsumed = { searchSeed = null },
                        )
                        Tab.Releases -> ReleasesScreen(
                            state,
                            onAnime = { detail = it },
                            onDiscover = { tab = Tab.Home },
                        )
                        Tab.Friends -> SocialScreen(state)
                        Tab.Profile -> ProfileScreen(
                            state,
                            onOpenAnime = { detail = it },
                            onOpenWhatsNew = { whatsNew = true },
                            onOpenReleases = { tab = Tab.Releases },
                            onOpenSocial = { tab = Tab.Friends },
                            onInfo = { info = it },
                            release = (updatePhase as? UpdatePhase.Available)?.release,
                            onCheckUpdate = { scope.launch {
                                // updatePhase is read through its delegate after the check
                                // returns, so the toast test sees whatever phase the check left.
                                checkForUpdates(context, updatePhaseState, updateSheetState)
                                // Nothing else shows UpToDate, so the manual check answers with a toast.
                                // The check may resume off the main thread, and a toast needs it.
                                if (updatePhase == UpdatePhase.UpToDate) withContext(Dispatchers.Main.immediate) {
                                    Toast.makeText(context, "CortexAnime is up to date.", Toast.LENGTH_SHORT).show()
                                }
                            } },
                        )
                    }
                }
            }
            // Selecting a tab leaves detail, info and searchSeed untouched; only the tab changes.
            BottomBar(tab) { tab = it }
        }
    }
}

/**
 * Lays out one equal-weight entry per Tab, in declaration order, above a one-dp hairline. The
 * current tab gets a purple icon and label, a heavier font and a tinted pill behind the icon.
 */
@Composable
private fun BottomBar(current: Tab, onSelect: (Tab) -> Unit) {
    Column {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Cx.hairline))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(66.dp)
                .background(Cx.black.copy(alpha = 0.96f))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (tab in Tab.entries) {
                val active = current == tab
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(18.dp))
                        .testTag("tab-${tab.label}")
                        .clickable { onSelect(tab) }
                        .padding(vertical = 5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // CircleShape rounds the corners by half the shorter side, so the 46 by 26 dp
                    // box draws as a pill rather than a circle.
                    Box(
                        modifier = Modifier
                            .size(46.dp, 26.dp)
                            .clip(CircleShape)
                            .background(if (active) Cx.purple.copy(alpha = 0.16f) else Color.Transparent),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = tab.label,
                            tint = if (active) Cx.purple else Cx.textFaint,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    Text(
                        tab.label,
                        color = if (active) Cx.purple else Cx.textFaint,
                        fontSize = 9.sp,
                        fontWeight = if (active) FontWeight.Black else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
