package eu.zalsato.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun ProfileScreen(state: AppState, onOpenAnime: (Anime) -> Unit, onOpenWhatsNew: () -> Unit, onOpenReleases: () -> Unit,
onOpenSocial: () -> Unit = {}, onInfo: (InfoKind) -> Unit = {},
 release: AndroidRelease? = null, onCheckUpdate: () -> Unit = {})
{
  val context   = LocalContext.current
  val settings  = state.settings

  // These copies are seeded from settings only on first composition. A change to settings made
  // elsewhere while this screen stays composed is not picked up. Each section below gets the value
  // together with a setter, so the chips redraw as soon as they are tapped.
  var speed      by remember { mutableStateOf(settings.defaultSpeed) }
  var autoNext   by remember { mutableStateOf(settings.autoNext) }
  var guardOn    by remember { mutableStateOf(settings.guardEnabled) }
  var guardEps   by remember { mutableStateOf(settings.guardEpisodes) }
  var guardMin   by remember { mutableStateOf(settings.guardMinutes) }
  var capSize    by remember { mutableStateOf(settings.subtitleSize) }
  var capBg      by remember { mutableStateOf(settings.captionBackground) }
  var capPos     by remember { mutableStateOf(settings.captionPosition) }
  var downloads  by remember { mutableStateOf<List<Pair<Downloads.Meta,Int>>>(emptyList()) }
  var used       by remember { mutableStateOf(0L) }
  var history    by remember { mutableStateOf(state.history) }

  // reload helper -----------------------------------------------------
  fun reloadDownloads() {
    // The list and the byte total are always reloaded together, so the Downloads heading never
    // disagrees with the rows under it.
    downloads = Downloads.saved(context); used = Downloads.usedBytes(context)
  }
  // The Unit key runs this once when the screen enters composition, not on every recomposition.
  // Any later refresh goes through the callback given to DownloadsBlock.
  LaunchedEffect(Unit) { reloadDownloads() }

  // The padding is applied after verticalScroll, so it belongs to the scrolled content and the
  // scroll area itself still reaches the screen edges.
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal=16.dp),
    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
  {
    Spacer(Modifier.height(14.dp))
    Text("Profile", fontSize = 24.sp, fontWeight = FontWeight.Black, color=Cx.text)
    Text("CortexAnime 5.1 · build 51",
      color=Cx.textFaint, fontSize=11.sp)

    Spacer(Modifier.height(16.dp))

    // Social account card
    val social = remember { SocialStore(context) }
    Card { ProfileSignIn(onOpenSocial, social) }
    Spacer(Modifier.height(10.dp))

    // Launcher icon picker
    Card { IconPicker(context) }
    Spacer(Modifier.height(14.dp))

    // Update controls ----------------------------------------------------
    Card { ProfileUpdate(onCheckUpdate, release) }
    Spacer(Modifier.height(10.dp))

    Card { PlayerProviderPicker(state) }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Playback"); Spacer(Modifier.height(8.dp))
    Card { ProfilePlayback(settings, speed, { speed = it }, autoNext, { autoNext = it }) }
    Spacer(Modifier.height(18.dp))

    // Watch guard
    SectionHeading("Watch guard") { GuardInfo(guardOn) }; Spacer(Modifier.height(8.dp))
    Card { ProfileWatchGuard(settings, guardOn, { guardOn = it }, guardEps, { guardEps = it }, guardMin, { guardMin = it }) }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Subtitles"); Spacer(Modifier.height(8.dp))
    Card { ProfileSubtitles(settings, capSize, { capSize = it }, capBg, { capBg = it }, capPos, { capPos = it }) }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Downloads") { Text(formatBytes(used), color=Cx.textFaint, fontSize=10.sp, fontWeight=FontWeight.Bold) }
    Spacer(Modifier.height(8.dp))
    // DownloadsBlock calls back after it changes files on disk, which is the only other point
    // where the list and the total are refreshed.
    Card { DownloadsBlock(downloads, context) { reloadDownloads() } }
    Spacer(Modifier.height(18.dp))

    // clearHistory does not refresh the local copy, so history is re-read right after it. Without
    // that, the list would keep showing the cleared entries until the screen is recreated.
    SectionHeading("History") { TextButton(onClick={ state.clearHistory(); history = state.history }){Text("Clear All", color=Cx.purple,fontSize=10.sp,fontWeight=FontWeight.Bold)} }
    Spacer(Modifier.height(8.dp)); Card { HistoryBlock(history, state, onOpenAnime) }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Widgets")
    Spacer(Modifier.height(8.dp))
    Card { WidgetsBlock(context) }
    Spacer(Modifier.height(18.dp))

    SectionHeading("About")
    Spacer(Modifier.height(8.dp))
    Card { AboutBlock(onOpenWhatsNew, context, onInfo) }
    Spacer(Modifier.height(28.dp))
  }
}

/**
 * Every section goes through this wrapper, so all cards share the same full-width glass panel.
 */
@Composable private fun Card(content: @Composable ()->Unit) {
  GlassPanel(Modifier.fillMaxWidth(), 20) { content() }
}

@Composable
private fun SettingChip(label: String, isOn: Boolean, isEnabled: Boolean = true, onClick: ()->Unit) {
  // A disabled chip always uses the faint text colour, even when it is on. Its background still
  // follows isOn, so a disabled chip that is on keeps its tinted fill.
  Text(label, color=if (!isEnabled) Cx.textFaint else (if (isOn) Cx.purple else Cx.textDim),
       fontSize=12.sp, fontWeight=FontWeight.Bold,
       modifier = Modifier.background(if (isOn) Cx.purple.copy(alpha=0.18f) else Cx.panelSoft, CircleShape)
              .clickable(enabled=isEnabled, onClick=onClick).padding(horizontal=12.dp, vertical=8.dp))
}

/**
 * Sizes use binary units, and values at or below zero show as "0 MB". Below 1 MiB the KB figure is
 * truncated, so 1536 gives "1 KB". Above that, 1572864 gives "1.5 MB" and 3221225472 gives "3.00
 * GB". Locale.US keeps the decimal point a dot whatever the device locale is.
 */
fun formatBytes(bytes: Long): String {
  return when { bytes<=0L -> "0 MB"; bytes<1048576L -> "${bytes/1024} KB"; bytes<1073741824L -> "%.1f MB".format(Locale.US, bytes/1_048_576.0); else -> "%.2f GB".format(Locale.US, bytes/1_073_741_824.0) }
}

@Composable
fun WhatsNewScreen(onClose: () -> Unit) {
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Spacer(Modifier.height(10.dp))
    Text("WHAT'S NEW", color = Cx.purple, fontSize = 10.sp,
      fontWeight = FontWeight.Black, letterSpacing = 2.sp)
    Text("CortexAnime 5.1", color = Cx.text, fontSize = 30.sp,
      fontWeight = FontWeight.Black)
    Text("The Android app finally has friends and a real chat, and every widget shows the anime instead of a grey list.",
      color = Cx.textDim, fontSize = 12.sp)
    Spacer(Modifier.height(18.dp))

    WhatsNewRow("Friends and chat",
      "Sign in with your Cortex account, find people by username, accept requests and message them. The tab is next to New; Profile shows who is signed in.")
    WhatsNewRow("Photos and GIFs in chat",
      "The composer has a picture button. Pick a photo or an animated GIF, it is resized for the server and appears in the bubble — long press a picture to delete it.")
    WhatsNewRow("Widgets with the anime on them",
      "Every widget now opens on the cover: a full-bleed episode banner, the episode number as a watermark and rows underneath. Trending gets its own widget with the number one poster.")
    WhatsNewRow("Your own app icon",
      "Five icons — Cosmic, Midnight, Aurora, Ember and Sakura — live in Profile. Pick one and the launcher updates in a few seconds; the app itself never moves.")
    WhatsNewRow("Eight themes",
      "Ember, Sakura and Noir join Dark Cosmic, Midnight Blue, Aurora, Graphite and Solar Light. Each one carries its own accent, background and glow.")
    WhatsNewRow("Player rebuilt",
      "The settings-looking slider is gone. A thin chapter-aware scrubber sits under the picture, with a large focal play target, frosted skip and volume controls.")
    WhatsNewRow("Chapters on the bar",
      "Intro and outro boundaries are ticked on the scrubber, so a skip is one tap away in either direction.")
    WhatsNewRow("One-handed controls",
      "Volume, 10-second rewind, play, 10-second forward and next episode in a single row that fits a thumb.")
    WhatsNewRow("Faster switching",
      "Theme changes apply instantly, without a restart, and keep the player state.")
    WhatsNewRow("Still here",
      "Offline downloads, in-app updates with SHA-256 checks, widgets, subtitle style, watch guard and the full Hungarian release feed.")
    WhatsNewRow("This screen",
      "Shown once after the update, and reopenable any time from Profile.")
  }
}

@Composable
private fun WhatsNewRow(title: String, body: String) {
  Row(Modifier.fillMaxWidth().padding(vertical = 7.dp),
    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Box(Modifier.size(7.dp).background(Cx.purple, CircleShape)
      .padding(top = 6.dp))
    Spacer(Modifier.width(10.dp))
    Column {
      Text(title, color = Cx.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
      Text(body, color = Cx.textDim, fontSize = 12.sp)
    }
  }
}
