/*
 * Renders a settings card for picking a color theme and a display mode and for setting two motion
 * switches, plus a scrolling screen that shows a text body as headed sections, and a footer row of
 * links that open such screens. AppearanceCard keeps no state of its own: it reads the current
 * theme, mode and switch values from the AppearanceStore and passes each tap to the store's choose
 * and toggle methods. MotionRow is the private helper behind each switch row. InfoScreen and
 * FooterLinks share no state; the caller passes FooterLinks' chosen InfoKind to InfoScreen and
 * supplies onBack to leave it.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Values drawn here come only from store, so a tap changes the card only through the store's state
 * after chooseTheme, chooseMode or a toggle.
 */
@Composable
fun AppearanceCard(store: AppearanceStore) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "APPEARANCE",
            color = Cx.purple,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp
        )
        Spacer(modifier = Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(4) splits the themes into rows of at most four; with ten entries, for
            // example, the rows hold 4, 4 and 2, and the last row gets two filler spacers.
            CortexTheme.entries.chunked(4).forEach { rowThemes ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowThemes.forEach { theme ->
                        val selected = store.theme == theme
                        // The gradient runs from the theme's background color to the same color at
                        // 86% alpha, so each swatch previews that theme's background.
                        Box(
                            modifier = Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(12.dp))
                                .background(Brush.verticalGradient(listOf(theme.background, theme.background.copy(alpha = 0.86f))))
                                .border(width = if (selected) 2.dp else 1.dp, color = if (selected) theme.accent else Cx.hairline, shape = RoundedCornerShape(12.dp))
                                .clickable { store.chooseTheme(theme) },
                            contentAlignment = Alignment.Center
                        ) {
                            // The centered dot shows the theme's accent color.
                            Box(modifier = Modifier.size(13.dp).background(theme.accent, CircleShape))
                        }
                    }
                    // Pad a short last row so the swatches keep the same width.
                    repeat(4 - rowThemes.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The label under the grid always names the currently stored theme, not the swatch last
        // touched.
        Text(
            text = store.theme.label,
            color = Cx.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "DISPLAY MODE",
            color = Cx.textFaint,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.4.sp
        )
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every mode gets a weight(1f) pill in one row without chunking, so the pills share
            // the width equally and narrow as entries are added.
            for (mode in DisplayMode.entries) {
                val selected = store.mode == mode
                // The selected pill is tinted at 20% alpha with a 55% alpha border; the others use
                // a faded panel fill and a hairline border.
                Box(
                    modifier = Modifier.weight(1f).height(34.dp).clip(CircleShape)
                        .background(if (selected) Cx.purple.copy(alpha = 0.2f) else Cx.panelHigh.copy(alpha = 0.55f))
                        .border(width = 1.dp, color = if (selected) Cx.purple.copy(alpha = 0.55f) else Cx.hairline, shape = CircleShape)
                        .clickable { store.chooseMode(mode) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = mode.label,
                        color = if (selected) Cx.purple else Cx.textDim,
                        fontSize = 9.5.sp,
                        fontWeight = if (selected) FontWeight.Black else FontWeight.Medium
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        // The switch's new value goes straight to the store; this card adds no rule linking the
        // two switches.
        MotionRow(
            title = "Reduce motion",
            description = "Stops the spotlight drift, the mesh and the card tilt.",
            checked = store.reduceMotion,
            onCheckedChange = { store.toggleReduceMotion(it) }
        )
        MotionRow(
            title = "Card tilt",
            description = "A four degree press tilt on posters and buttons.",
            checked = store.cardTilt,
            onCheckedChange = { store.toggleCardTilt(it) }
        )
        Spacer(modifier = Modifier.height(12.dp))
        LauncherIconCard()
    }
}

/**
 * The text column takes weight(1f), so the switch stays at the end of the row and a long
 * description wraps instead of pushing it out.
 */
@Composable
private fun MotionRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Cx.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = description,
                color = Cx.textFaint,
                fontSize = 11.sp
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Cx.purple,
                uncheckedThumbColor = Cx.textFaint,
                uncheckedTrackColor = Cx.panelHigh
            )
        )
    }
}

/**
 * The whole screen scrolls as one column; tapping the round arrow button only calls onBack.
 */
@Composable
fun InfoScreen(kind: InfoKind, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(Cx.panelHigh).border(1.dp, Cx.hairline, CircleShape).clickable { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "←",
                    color = Cx.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Spacer(modifier = Modifier.size(10.dp))
            // maxLines = 1 keeps a long title on the single header line beside the back button.
            Text(
                text = kind.title,
                color = Cx.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        // Sections are separated by blank lines: the first line is the heading, the rest is the detail text.
        for (section in kind.body.split("\n\n")) {
            // substringBefore returns the whole section when it has no newline, so a one-line
            // section becomes just a heading.
            val heading = section.substringBefore("\n")
            // With the "" default, a section without a newline gets an empty detail; "Title\nLine
            // one\nLine two" gives heading "Title" and detail "Line one\nLine two".
            val detail = section.substringAfter("\n", "")
            Text(
                text = heading,
                color = Cx.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black
            )
            // A blank detail is skipped together with its 3dp spacer, so heading-only sections sit
            // tighter.
            if (detail.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = detail,
                    color = Cx.textDim,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
        }
        Spacer(modifier = Modifier.height(30.dp))
    }
}

@Composable
fun FooterLinks(onOpen: (InfoKind) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pair holds the InfoKind to open and the label shown; a weighted spacer goes before
        // every item but the first, so the free width is split evenly between links without
        // leading space.
        listOf(InfoKind.Faq to "FAQ", InfoKind.Privacy to "Privacy", InfoKind.Dmca to "DMCA").forEachIndexed { index, (kind, label) ->
            if (index > 0) Spacer(modifier = Modifier.weight(1f))
            Text(
                text = label,
                modifier = Modifier.clickable { onOpen(kind) }.padding(vertical = 8.dp),
                color = Cx.textFaint,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // This last weighted spacer pushes the trailing text to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "streamapp.example",
            color = Cx.textFaint,
            fontSize = 11.sp
        )
    }
}
