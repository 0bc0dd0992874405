/*
 * Builds the app's profile screen as one scrolling column of glass cards: account, launcher icon,
 * updates, stream language, playback, watch guard, subtitles, downloads, history, widgets and
 * about, plus a static what's-new screen. ProfileScreen copies the relevant Settings values into
 * remembered Compose state once, and hands each card both the value and a setter. Each control
 * writes the new value to Settings first and then to that local state, so the chips and switches
 * redraw at once. The downloads list and the used-bytes total are loaded after the first
 * composition and reloaded only after a removal.
 */
package eu.zalsato.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.offline.Download
import java.util.Locale

/**
 * Entry point for the profile tab; the callbacks only navigate or start an update check, while
 * Settings and AppState are changed in place by the cards below.
 */
@Composable
fun ProfileScreen(state: AppState, onOpenAnime: (Anime) -> Unit, onOpenWhatsNew: () -> Unit, onOpenReleases: () -> Unit,
onOpenSocial: () -> Unit = {}, onInfo: (InfoKind) -> Unit = {},
 release: AndroidRelease? = null, onCheckUpdate: () -> Unit = {})
{
  val context   = LocalContext.current
  val settings  = state.settings

  // remember has no key, so these copies are taken from Settings on first composition only; a
  // change made to Settings elsewhere shows up only after the screen leaves and re-enters
  // composition.
  var speed      by remember { mutableStateOf(settings.defaultSpeed) }
  var autoNext   by remember { mutableStateOf(settings.autoNext) }
  var guardOn    by remember { mutableStateOf(settings.guardEnabled) }
  var guardEps   by remember { mutableStateOf(settings.guardEpisodes) }
  var guardMin   by remember { mutableStateOf(settings.guardMinutes) }
  // The three caption values stay as MutableState objects rather than delegated vars, because the
  // caption settings content takes the holders themselves and writes through them.
  val capSizeState = remember { mutableStateOf(settings.subtitleSize) }
  val capBgState   = remember { mutableStateOf(settings.captionBackground) }
  val capPosState  = remember { mutableStateOf(settings.captionPosition) }
  // Each entry pairs a download's metadata with its Media3 Download.STATE_* code, which
  // DownloadsBlock turns into a label and colour.
  var downloads  by remember { mutableStateOf<List<Pair<Downloads.Meta,Int>>>(emptyList()) }
  // The holder goes to the Downloads pill, and the delegated var is used for writes; both point at
  // the same state, so a reload updates the pill.
  val usedState    = remember { mutableStateOf(0L) }; var used by usedState
  // Seeded from state.history and reassigned after Clear All, so the history card recomposes
  // without AppState itself being observable here.
  val historyState = remember { mutableStateOf(state.history) }; var history by historyState

  // reload helper -----------------------------------------------------
  fun reloadDownloads() {
    // Both reads run together so the list and the total used bytes never disagree after a removal.
    downloads = Downloads.saved(context); used = Downloads.usedBytes(context)
  }
  // Keyed on Unit, this runs once per entry into composition; until it finishes, the card shows
  // the empty-list text and the pill shows zero.
  LaunchedEffect(Unit) { reloadDownloads() }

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
    // The store is remembered above, so it is built once per visit rather than on every
    // recomposition.
    Card { ProfileSignIn(onOpenSocial, social) }
    Spacer(Modifier.height(10.dp))

    // Launcher icon picker
    Card { AppearanceCard(AppearanceStore.get(context)) }
    Spacer(Modifier.height(14.dp))

    // Update controls ----------------------------------------------------
    Card { ProfileUpdate(onCheckUpdate, release) }
    Spacer(Modifier.height(10.dp))

    Card { StreamLanguagePicker(state) }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Playback"); Spacer(Modifier.height(8.dp))
    // The two lambdas only update local state; ProfilePlayback writes Settings itself before
    // calling them.
    Card { ProfilePlayback(settings, speed, { speed = it }, autoNext, { autoNext = it }) }
    Spacer(Modifier.height(18.dp))

    // Watch guard
    SectionHeading("Watch guard") { GuardInfo(guardOn) }; Spacer(Modifier.height(8.dp))
    Card { ProfileWatchGuard(settings, guardOn, { guardOn = it }, guardEps, { guardEps = it }, guardMin, { guardMin = it }) }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Subtitles"); Spacer(Modifier.height(8.dp))
    // The content object is rebuilt on each recomposition, but the values survive because they
    // live in the remembered holders passed in.
    Card { ProfileCaptionSettingsContent(settings, capSizeState, capBgState, capPosState).Content() }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Downloads") { ProfileUsedPillContent(usedState).Content() }
    Spacer(Modifier.height(8.dp))
    // onChanged reloads both the list and the used-bytes total after an item is removed.
    Card { DownloadsBlock(downloads, context) { reloadDownloads() } }
    Spacer(Modifier.height(18.dp))

    // The history is cleared in AppState first and then read back, so the list shows whatever
    // AppState keeps after clearing.
    SectionHeading("History") { TextButton(onClick={ state.clearHistory(); history = state.history }){Text("Clear All", color=Cx.purple,fontSize=10.sp,fontWeight=FontWeight.Bold)} }
    Spacer(Modifier.height(8.dp)); Card { ProfileHistoryItems(historyState, state, onOpenAnime)() }
    Spacer(Modifier.height(18.dp))

    SectionHeading("Widgets")
    Spacer(Modifier.height(8.dp))
    Card { ProfileNewHungarianContent(context)() }
    Spacer(Modifier.height(18.dp))

    SectionHeading("About")
    Spacer(Modifier.height(8.dp))
    Card { AboutBlock(onOpenWhatsNew, context, onInfo) }
    Spacer(Modifier.height(28.dp))
  }
}

@Composable private fun Card(content: @Composable ()->Unit) {
  // Every card gets the same full width and 16dp inner padding, so the sections line up down the
  // screen.
  GlassPanel(Modifier.fillMaxWidth(), 20) { Column(Modifier.padding(16.dp)) { content() } }
}

@Composable
internal fun SettingChip(label: String, isOn: Boolean, isEnabled: Boolean = true, modifier: Modifier = Modifier, onClick: ()->Unit) {
  // A disabled chip always gets the faint text colour, even when selected, while its background
  // depends only on isOn; for example, a disabled but selected chip shows faint text on the purple
  // tint.
  Text(label, color=if (!isEnabled) Cx.textFaint else (if (isOn) Cx.purple else Cx.textDim),
       fontSize=12.sp, fontWeight=FontWeight.Bold,
       modifier = modifier.background(if (isOn) Cx.purple.copy(alpha=0.18f) else Cx.panelSoft, CircleShape)
              .clickable(enabled=isEnabled, onClick=onClick).padding(horizontal=12.dp, vertical=8.dp))
}

fun formatBytes(bytes: Long): String {
  // The thresholds are binary (1024-based); the KB branch uses integer division, so 1536 gives "1
  // KB", 5242880 gives "5.0 MB", 1610612736 gives "1.50 GB", and zero or negative input gives "0
  // MB". Locale.US keeps the decimal point a dot.
  return when { bytes<=0L -> "0 MB"; bytes<1048576L -> "${bytes/1024} KB"; bytes<1073741824L -> "%.1f MB".format(Locale.US, bytes/1_048_576.0); else -> "%.2f GB".format(Locale.US, bytes/1_073_741_824.0) }
}

@Composable
private fun ProfileSignIn(onOpenSocial: () -> Unit, social: SocialStore) {
  val account = social.account
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      // A null account selects the signed-out text and is also the only case in which the Sign in
      // chip appears.
      if (account != null) {
        Text("@${account.username}", color=Cx.text, fontSize=15.sp, fontWeight=FontWeight.Black)
        // The email line is left out when the account has none.
        account.email?.let { Text(it, color=Cx.textDim, fontSize=11.sp) }
      } else {
        Text("Not signed in", color=Cx.text, fontSize=13.sp, fontWeight=FontWeight.Bold)
        Text("Sign in for friends and chat.", color=Cx.textFaint, fontSize=11.sp)
      }
    }
    if (account == null) SettingChip("Sign in", true, modifier=Modifier.testTag("profile-sign-in"), onClick=onOpenSocial)
  }
}

@Composable
private fun ProfileUpdate(onCheckUpdate: () -> Unit, release: AndroidRelease?) {
  val context = LocalContext.current
  Text("App updates", color=Cx.text, fontSize=13.sp, fontWeight=FontWeight.Bold)
  Text("Installed: ${Updates.installedVersionName(context)} (build ${Updates.installedVersionCode(context)})", color=Cx.textDim, fontSize=11.sp)
  // The release is only passed in while a newer build is known to be available.
  if (release != null) Text("Version ${release.versionName} is available", color=Cx.mint, fontSize=12.sp, fontWeight=FontWeight.Bold)
  Spacer(Modifier.height(8.dp))
  // Only the callback runs here; the release text above appears once the caller passes a non-null
  // release back in.
  SettingChip("Check for updates", true, modifier=Modifier.testTag("check-updates"), onClick=onCheckUpdate)
}

/** The stream language handed to Api.resolve; the player reads it from Settings. */
@Composable
private fun StreamLanguagePicker(state: AppState) {
  // A local copy lets the selected chip change at once; each tap writes the code to Settings as
  // well.
  var lang by remember { mutableStateOf(state.settings.streamLang) }
  Text("Stream language", color=Cx.text, fontSize=13.sp, fontWeight=FontWeight.Bold)
  Text("The version the player asks the server for.", color=Cx.textFaint, fontSize=11.sp)
  ChipRow {
    // The first value in each pair is the code stored in Settings and used in the test tag, as in
    // lang-hun; the second is only the label.
    listOf("hun" to "Hungarian", "eng" to "English").forEach { (v, label) ->
      SettingChip(label, lang == v, modifier=Modifier.testTag("lang-$v")) { lang = v; state.settings.streamLang = v }
    }
  }
}

@Composable
private fun ProfilePlayback(settings: Settings, speed: Float, setSpeed: (Float) -> Unit, autoNext: Boolean, setAutoNext: (Boolean) -> Unit) {
  Text("Default speed", color=Cx.textDim, fontSize=12.sp)
  ChipRow {
    // Selection uses exact Float equality with these literals, so a stored speed outside this list
    // leaves no chip highlighted.
    listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { v ->
      // 1f prints as "1.0", so the label drops a trailing ".0": 1× and 2×, but 1.25×.
      SettingChip("${v.toString().removeSuffix(".0")}×", speed == v, modifier=Modifier.testTag("speed-$v")) { settings.defaultSpeed = v; setSpeed(v) }
    }
  }
  SwitchRow("Auto-play next episode", "Starts the next episode when one ends.", autoNext, "auto-next") { settings.autoNext = it; setAutoNext(it) }
}

@Composable
private fun GuardInfo(guardOn: Boolean) {
  Pill(if (guardOn) "ON" else "OFF", if (guardOn) Cx.mint else Cx.textFaint)
}

@Composable
private fun ProfileWatchGuard(settings: Settings, guardOn: Boolean, setGuardOn: (Boolean) -> Unit, guardEps: Int, setGuardEps: (Int) -> Unit,
                              guardMin: Int, setGuardMin: (Int) -> Unit) {
  SwitchRow("Still watching?", "Pauses to ask after a run of episodes or a stretch of time.", guardOn, "guard-switch") { settings.guardEnabled = it; setGuardOn(it) }
  // Settings clamps what it stores, so each chip shows the value read back from it.
  Text("Episodes in a row", color=Cx.textDim, fontSize=12.sp)
  ChipRow {
    (2..8).forEach { n ->
      SettingChip("$n", guardEps == n, guardOn, Modifier.testTag("guard-eps-$n")) { settings.guardEpisodes = n; setGuardEps(settings.guardEpisodes) }
    }
  }
  Text("Minutes of watching", color=Cx.textDim, fontSize=12.sp)
  ChipRow {
    // 0 is shown as "Off" and stored as 0 minutes, as the other chips store their own numbers.
    listOf(0, 60, 90, 150, 240).forEach { n ->
      SettingChip(if (n == 0) "Off" else "$n min", guardMin == n, guardOn, Modifier.testTag("guard-min-$n")) { settings.guardMinutes = n; setGuardMin(settings.guardMinutes) }
    }
  }
}

@Composable
private fun DownloadsBlock(downloads: List<Pair<Downloads.Meta,Int>>, context: Context, onChanged: () -> Unit) {
  // The list is not re-read here; it only changes when ProfileScreen reloads it.
  if (downloads.isEmpty()) Text("No downloaded episodes yet.", color=Cx.textDim, fontSize=12.sp)
  downloads.forEach { (meta, st) ->
    val bytes = remember(meta, st) { Downloads.download(context, meta.animeId, meta.episode)?.bytesDownloaded ?: 0L }
    Row(Modifier.fillMaxWidth().padding(vertical=5.dp), verticalAlignment = Alignment.CenterVertically) {
      Cover(meta.cover, Modifier.size(32.dp, 44.dp), 8)
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        Text(meta.title, color=Cx.text, fontSize=12.sp, fontWeight=FontWeight.Bold, maxLines=1, overflow=TextOverflow.Ellipsis)
        // For example, episode 3, completed, with 1258291 bytes reads "EP 3 · Done · 1.2 MB".
        Text("EP ${meta.episode} · ${downloadStateText(st)}" + (if (bytes > 0L) " · ${formatBytes(bytes)}" else ""),
          color=if (st == Download.STATE_COMPLETED) Cx.mint else Cx.textDim, fontSize=10.sp)
      }
      SettingChip("Remove", false, modifier=Modifier.testTag("download-remove-${meta.animeId}-${meta.episode}")) {
        // The download is removed before onChanged, so the reload no longer sees it.
        Downloads.remove(context, meta.animeId, meta.episode); onChanged()
      }
    }
  }
}

/** The label for a Media3 Download.STATE_* value. */
private fun downloadStateText(state: Int): String = when (state) {
  // Each known STATE_* constant maps to a short label, and any other value falls through to
  // "Unknown".
  Download.STATE_QUEUED -> "Queued"; Download.STATE_DOWNLOADING -> "Downloading"; Download.STATE_COMPLETED -> "Done"
  Download.STATE_FAILED -> "Failed"; Download.STATE_STOPPED -> "Stopped"; Download.STATE_REMOVING -> "Removing"
  Download.STATE_RESTARTING -> "Restarting"; else -> "Unknown"
}

@Composable
private fun AboutBlock(onOpenWhatsNew: () -> Unit, context: Context, onInfo: (InfoKind) -> Unit) {
  // Unlike the fixed subtitle at the top of the screen, this line reads the installed version name
  // and code from Updates.
  Text("CortexAnime ${Updates.installedVersionName(context)} · build ${Updates.installedVersionCode(context)}",
    color=Cx.text, fontSize=13.sp, fontWeight=FontWeight.Bold)
  Spacer(Modifier.height(8.dp))
  SettingChip("What's new", true, modifier=Modifier.testTag("about-whats-new"), onClick=onOpenWhatsNew)
  FooterLinks(onInfo)
}

/** Chips that wrap onto a second line on narrow screens. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
  // Spacing of 8dp on both axes keeps chips evenly apart when FlowRow wraps them onto a new line.
  FlowRow(Modifier.fillMaxWidth().padding(vertical=6.dp), horizontalArrangement=Arrangement.spacedBy(8.dp),
    verticalArrangement=Arrangement.spacedBy(8.dp)) { content() }
}

@Composable
private fun SwitchRow(title: String, detail: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
  // The text column takes all spare width through weight, which pins the switch to the right edge.
  Row(Modifier.fillMaxWidth().padding(vertical=5.dp), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      Text(title, color=Cx.text, fontSize=13.sp, fontWeight=FontWeight.Bold)
      Text(detail, color=Cx.textFaint, fontSize=11.sp)
    }
    // The tag is the one the caller passes in, such as guard-switch, so tests can find each
    // switch.
    Switch(checked=checked, onCheckedChange=onChange, modifier=Modifier.testTag(tag),
      colors=SwitchDefaults.colors(checkedThumbColor=Color.White, checkedTrackColor=Cx.purple, uncheckedThumbColor=Cx.textFaint, uncheckedTrackColor=Cx.panelHigh))
  }
}

@Composable
fun WhatsNewScreen(onClose: () -> Unit) {
  // The list is fixed text with no state, so the screen renders the same every time it is opened.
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
    // The 6dp top padding lowers the 7dp dot to roughly the first text line, since the row aligns
    // its children to the top.
    Box(Modifier.padding(top = 6.dp).size(7.dp).background(Cx.purple, CircleShape))
    Spacer(Modifier.width(10.dp))
    Column {
      Text(title, color = Cx.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
      Text(body, color = Cx.textDim, fontSize = 12.sp)
    }
  }
}
