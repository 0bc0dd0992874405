/*
 * Fixed set of themes, each pairing a string id and display label with an accent, a background and
 * whether that background is light; Cx.applyTheme derives the remaining colors from these.
 */
package eu.zalsato.app

import androidx.compose.ui.graphics.Color

enum class CortexTheme(
    val id: String,
    val label: String,
    val accent: Color,
    val background: Color,
    val light: Boolean
) {
    Cosmic("cosmic", "Dark Cosmic", Color(0xFFA682FF), Color(0xFF090617), false),
    Midnight("midnight", "Midnight Blue", Color(0xFF4C8DFF), Color(0xFF060E1C), false),
    Aurora("aurora", "Aurora", Color(0xFF3FE0C0), Color(0xFF051211), false),
    Graphite("graphite", "Graphite", Color(0xFFFF9F0A), Color(0xFF121213), false),
    /**
     * The only entry with light set.
     */
    Daylight("daylight", "Solar Light", Color(0xFF5856D6), Color(0xFFF7F5ED), true),
    Ember("ember", "Ember", Color(0xFFFF7A4C), Color(0xFF150806), false),
    Sakura("sakura", "Sakura", Color(0xFFFF7AB6), Color(0xFF150611), false),
    Noir("noir", "Noir", Color(0xFFE6E6EF), Color(0xFF0B0B0E), false)
}
