package eu.zalsato.app

import androidx.compose.ui.graphics.Color

/**
 * Each alias starts with a dot, so it is relative to the app package. Colors are 0xAARRGGBB, fully
 * opaque.
 */
enum class LauncherIcon(val alias: String, val label: String, val accent: Color, val dot: Color) {
    Cosmic(".LauncherCosmic", "Cosmic", Color(0xFFAE61FA), Color(0xFF58E6B7)),
    Midnight(".LauncherMidnight", "Midnight", Color(0xFF4C8DFF), Color(0xFF78DCFF)),
    Aurora(".LauncherAurora", "Aurora", Color(0xFF3FE0C0), Color(0xFFA8FFD6)),
    Ember(".LauncherEmber", "Ember", Color(0xFFFF7A4C), Color(0xFFFFC45C)),
    Sakura(".LauncherSakura", "Sakura", Color(0xFFFF7AB6), Color(0xFFFFBEDC)),
}
