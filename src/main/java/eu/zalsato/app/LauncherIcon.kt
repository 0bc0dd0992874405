/*
 * Defines the app-icon variants and a Compose card that shows them as a row of tappable tiles.
 * Each LauncherIcon constant carries an alias string, a label and two colours. The card draws one
 * tile per constant in declaration order, using accent for the tile gradient and dot for the
 * corner marker. The highlighted tile is kept in Compose state. It is seeded from
 * LauncherIcons.enabled and replaced on each tap by whatever LauncherIcons.select returns.
 */
package eu.zalsato.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declaration order sets the tile order in the card. Each alias begins with a dot, Android's short
 * form for a component name relative to the app package.
 */
enum class LauncherIcon(val alias: String, val label: String, val accent: Color, val dot: Color) {
    Cosmic(".LauncherCosmic", "Cosmic", Color(0xFFAE61FA), Color(0xFF58E6B7)),
    Midnight(".LauncherMidnight", "Midnight", Color(0xFF4C8DFF), Color(0xFF78DCFF)),
    Aurora(".LauncherAurora", "Aurora", Color(0xFF3FE0C0), Color(0xFFA8FFD6)),
    Ember(".LauncherEmber", "Ember", Color(0xFFFF7A4C), Color(0xFFFFC45C)),
    Sakura(".LauncherSakura", "Sakura", Color(0xFFFF7AB6), Color(0xFFFFBEDC)),
}

@Composable
fun LauncherIconCard() {
    val context = LocalContext.current
    // Holds the icon the row highlights. Changing it makes Compose redraw every tile and label
    // that reads it.
    var current by mutableStateOf(LauncherIcons.enabled(context))
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("APP ICON", color = Cx.textFaint, fontSize = 10.sp,
            fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Five entries with four 10dp gaps: on a 360dp row each column gets (360 − 40) / 5 =
            // 64dp, enough for the 52dp tile.
            for (icon in LauncherIcon.entries) {
                // Enum constants are distinct, so at most one tile is selected at a time.
                val selected = icon == current
                // Each entry takes an equal share of the row width.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // clip comes before background, border and clickable, so the fill and the
                    // touch ripple stay inside the 15dp corners. The gradient runs from accent at
                    // full opacity down to the same colour at 82% alpha. The selected tile gets a
                    // 2dp white border, the others a 1dp hairline.
                    Box(
                        Modifier.size(52.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(
                                Brush.verticalGradient(
                                    listOf(icon.accent, icon.accent.copy(alpha = 0.82f))
                                )
                            )
                            .border(
                                if (selected) 2.dp else 1.dp,
                                if (selected) Color.White else Cx.hairline,
                                RoundedCornerShape(15.dp),
                            )
                            .clickable {
                                // The returned icon becomes the highlighted one, so the row shows
                                // what select reports, even if it differs from the tapped entry.
                                current = LauncherIcons.select(context, icon)
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Play triangle in the middle, coloured dot in the top-right corner.
                        Text("▶", color = Color(0xFF0A0C15), fontSize = 17.sp,
                            modifier = Modifier.align(Alignment.Center))
                        // Padding before size puts the 8dp dot 8dp in from the top and right
                        // edges, spanning x 36–44dp and y 8–16dp of the 52dp tile.
                        Box(Modifier.align(Alignment.TopEnd).padding(8.dp).size(8.dp)
                            .background(icon.dot, CircleShape))
                    }
                    Spacer(Modifier.height(5.dp))
                    // One line at 9sp, shown bolder and brighter only for the selected entry.
                    Text(
                        icon.label,
                        color = if (selected) Cx.text else Cx.textFaint,
                        fontSize = 9.sp,
                        fontWeight = if (selected) FontWeight.Black else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Fixed note under the row; it does not change with the selection.
        Text(
            "The launcher refreshes the icon within a few seconds. If it does not, remove the shortcut and add it again — the app itself does not move.",
            color = Cx.textFaint, fontSize = 10.sp,
        )
    }
}
