/*
 * Shared Compose building blocks for the app's screens: a drifting gradient backdrop, glass-style
 * panels, cover images, pills, headings, tiles, buttons, chips, loading shimmers, error and empty
 * states, and page dots. Colors and motion flags are read from shared objects at composition
 * instead of being passed in, so a change there shows up in every caller on the next
 * recomposition. Tiles, buttons and chips put pressScale before clickable, so the press animation
 * and the click handler both react to the same touch. GlassPanel mixes its tint over a panel color
 * through the private compositeOver helper, and ErrorCard builds on GlassPanel.
 */
package eu.zalsato.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale

@Composable
fun MeshBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val purple = Cx.purple
    val mint = Cx.mint
    // When Motion.reduce is set, drift stays at 0.5, so each blob rests halfway along its path.
    // Otherwise drift sweeps from 0 to 1 over 18 s and back again, because RepeatMode.Reverse
    // plays the tween backward instead of jumping to the start.
    val drift = if (Motion.reduce) {
        0.5f
    } else {
        val transition = rememberInfiniteTransition(label = "mesh")
        transition.animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(18000, easing = LinearEasing), RepeatMode.Reverse),
            label = "meshDrift",
        ).value
    }
    Box(modifier.fillMaxSize()) {
        // The layers paint in order: the solid Cx.black base, then three radial gradients that
        // fade to transparent, each covering the whole area. content() comes after the Canvas in
        // the Box, so it draws on top of all of them.
        Canvas(Modifier.fillMaxSize()) {
            drawRect(Cx.black)
            val width = size.width
            val height = size.height
            // The top blob's center moves from 0.15 to 0.40 of the width as drift goes from 0 to
            // 1. At drift 0.5 on a canvas 1000 px wide, it sits at x = 275, with y fixed at 6% of
            // the height.
            drawRect(
                Brush.radialGradient(
                    listOf(purple.copy(alpha = if (Cx.light) 0.22f else 0.20f), Color.Transparent),
                    center = Offset(width * (0.15f + 0.25f * drift), height * 0.06f),
                    radius = width * 0.95f,
                ),
            )
            // This blob moves the other way, from 0.95 to 0.65 of the width, so the two horizontal
            // blobs cross as drift changes.
            drawRect(
                Brush.radialGradient(
                    listOf(mint.copy(alpha = if (Cx.light) 0.14f else 0.12f), Color.Transparent),
                    center = Offset(width * (0.95f - 0.30f * drift), height * 0.42f),
                    radius = width * 0.85f,
                ),
            )
            // The bottom blob moves only vertically, from 1.02 to 0.92 of the height, so at drift
            // 0 its center lies just below the bottom edge.
            drawRect(
                Brush.radialGradient(
                    listOf(purple.copy(alpha = if (Cx.light) 0.10f else 0.09f), Color.Transparent),
                    center = Offset(width * 0.5f, height * (1.02f - 0.10f * drift)),
                    radius = width * 0.9f,
                ),
            )
        }
        content()
    }
}

@Composable
fun Modifier.pressScale(enabled: Boolean = true): Modifier {
    // The pointer input below reports each press to this interaction source, so the press
    // animations follow the real touch.
    val source = remember { MutableInteractionSource() }
    // pressed is true from an emitted Press until its matching Release.
    val pressed by source.collectIsPressedAsState()
    // When active is false, the targets stay at 1.0 and 0 degrees, so nothing moves, but the
    // gesture loop still emits presses to the source.
    val active = enabled && !Motion.reduce
    val scale by animateFloatAsState(
        if (active && pressed) 0.97f else 1.0f,
        spring(dampingRatio = 0.72f, stiffness = 900f),
        label = "pressScale",
    )
    // Tilt also needs Motion.cardTilt. It rotates 4 degrees about the x axis with a lower
    // stiffness than the scale spring, so it settles a little later.
    val tilt by animateFloatAsState(
        if (active && pressed && Motion.cardTilt) 4f else 0f,
        spring(dampingRatio = 0.72f, stiffness = 700f),
        label = "pressTilt",
    )
    // Presses are read, not consumed, so the clickable chained after this still takes the tap;
    // nothing draws a ripple.
    return scale(scale)
        .graphicsLayer { rotationX = tilt }
        .pointerInput(source) {
            awaitEachGesture {
                // requireUnconsumed = false lets this loop see a down event even after another
                // handler has consumed it.
                val press = PressInteraction.Press(awaitFirstDown(requireUnconsumed = false).position)
                source.tryEmit(press)
                // This call returns null on cancellation, but Release is emitted either way, so
                // pressed cannot stay stuck at true.
                waitForUpOrCancellation()
                source.tryEmit(PressInteraction.Release(press))
            }
        }
}

@Composable
fun GlassPanel(modifier: Modifier = Modifier, cornerRadius: Int = 24, tint: Color = Color.Transparent, content: @Composable () -> Unit) {
    // The same shape is used for both the clip and the border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(cornerRadius.dp)
    // With the default transparent tint, whose channels Compose defines as black, the top color is
    // Cx.panelHigh with each channel scaled to 84%. A real tint instead shifts the top 16% toward
    // the tint. The border uses Cx.hairline only when the tint is exactly Color.Transparent.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(tint.copy(alpha = 0.16f).compositeOver(Cx.panelHigh), Cx.panel.copy(alpha = 0.92f))))
            .border(1.dp, if (tint == Color.Transparent) Cx.hairline else tint.copy(alpha = 0.30f), shape),
    ) { content() }
}

// Blends this color's channels over the background by its alpha; the result is always opaque.
private fun Color.compositeOver(background: Color): Color {
    // Each channel is this * a + background * (1 - a). For example, with a = 0.16, red 1.0 over
    // red 0.2 gives 0.16 + 0.168 = 0.328.
    val a = alpha
    val inverse = 1 - a
    return Color(
        red * a + background.red * inverse,
        green * a + background.green * inverse,
        blue * a + background.blue * inverse,
        1f,
    )
}

@Composable
fun Cover(url: String?, modifier: Modifier = Modifier, radius: Int = 16) {
    // The gradient background shows wherever the image has not drawn, for example while it loads.
    // Crop fills the box and trims whatever overflows.
    Box(
        modifier
            .clip(RoundedCornerShape(radius.dp))
            .background(Brush.linearGradient(listOf(Cx.purple.copy(alpha = 0.3f), Cx.panel))),
    ) {
        AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

@Composable
fun Pill(text: String, color: Color = Cx.purple) {
    // Fill and border take the same hue at 0.14 and 0.26 alpha, so any color passed in keeps the
    // text readable against its own tint.
    Box(
        Modifier
            .background(color.copy(alpha = 0.14f), CircleShape)
            .border(1.dp, color.copy(alpha = 0.26f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    ) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.2.sp)
    }
}

@Composable
fun SectionHeading(title: String, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(width = 4.dp, height = 18.dp).background(Cx.purple, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Text(title, color = Cx.text, fontSize = 19.sp, fontWeight = FontWeight.Black)
        // The weighted spacer pushes trailing to the far edge. When trailing is null, it just
        // leaves empty space.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}

@Composable
fun CortexHeader(onRefresh: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Cx.purple, Cx.purpleDeep))),
            contentAlignment = Alignment.Center,
        ) {
            Text("CA", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(8.dp))
        Text("CORTEX", color = Cx.text, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 0.4.sp)
        Text(" ANIME", color = Cx.purple, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 0.4.sp)
        Spacer(Modifier.width(8.dp))
        Pill("CHARITY", Cx.pink)
        Spacer(Modifier.weight(1f))
        // The refresh circle appears only when a callback is given. Without it, the weighted
        // spacer above simply fills the rest of the row.
        if (onRefresh != null) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(Cx.panel).clickable(onClick = onRefresh),
                contentAlignment = Alignment.Center,
            ) { Text("\u21bb", color = Cx.purple, fontSize = 15.sp, fontWeight = FontWeight.Black) }
        }
    }
}

@Composable
fun AnimeTile(anime: Anime, onClick: () -> Unit, width: Int = 136) {
    Column(
        Modifier
            .width(width.dp)
            .testTag("tile")
            .pressScale()
            .clickable(onClick = onClick),
    ) {
        Box {
            // aspectRatio 0.68 ties the height to the width, so the default 136 dp width gives a
            // cover 200 dp tall.
            Cover(anime.cover, Modifier.fillMaxWidth().aspectRatio(0.68f), 16)
            Row(Modifier.padding(7.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Locale.US keeps a dot as the decimal separator, so a score of 8.46 shows as
                // "8.5". A null score shows no pill.
                anime.score?.let { Pill(String.format(Locale.US, "%.1f", it), Cx.yellow) }
            }
            // The HU pill goes to the bottom-left corner, while the score pill stays in the
            // top-left corner from the Row's padding.
            if (anime.hasHungarian) {
                Box(Modifier.align(Alignment.BottomStart).padding(7.dp)) { Pill("HU", Cx.mint) }
            }
        }
        Text(
            anime.title,
            color = Cx.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 7.dp),
        )
        // A null format falls back to the label "Anime".
        Text(anime.format ?: "Anime", color = Cx.textFaint, fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
fun PrimaryButton(title: String, icon: ImageVector? = null, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .pressScale()
            .clickable(onClick = onClick)
            .background(Color.White, RoundedCornerShape(18.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only together with the icon, so a title with no icon stays centered
        // on its own.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = Color.Black)
            Spacer(Modifier.width(7.dp))
        }
        Text(title, color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
fun QuickTile(icon: ImageVector, title: String, detail: String, modifier: Modifier = Modifier, tint: Color = Cx.purple, selected: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // selected changes only the border color; the icon always uses tint.
    Row(
        modifier
            .pressScale()
            .clickable(onClick = onClick)
            .clip(shape)
            .background(Cx.panel, shape)
            .border(1.dp, if (selected) tint.copy(alpha = 0.3f) else Cx.hairline, shape)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(9.dp))
        Column {
            Text(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = Cx.textFaint, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun GenreChip(text: String, selected: Boolean = false, onClick: () -> Unit) {
    // selected changes the fill, the border and the text color together; the unselected state uses
    // faint white at 0.05 and 0.08 alpha.
    Box(
        Modifier
            .pressScale()
            .clickable(onClick = onClick)
            .height(36.dp)
            .clip(CircleShape)
            .background(if (selected) Cx.purple.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.05f), CircleShape)
            .border(1.dp, if (selected) Cx.purple.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.08f), CircleShape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) Cx.purple else Cx.textDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ShimmerBox(modifier: Modifier = Modifier, radius: Int = 16) {
    // The white overlay pulses between 0.06 and 0.16 alpha, taking 1.4 s in each direction.
    val transition = rememberInfiniteTransition(label = "shimmer")
    val alpha by transition.animateFloat(
        0.06f,
        0.16f,
        infiniteRepeatable(tween(1400), RepeatMode.Reverse),
        label = "shimmerAlpha",
    )
    Box(modifier.clip(RoundedCornerShape(radius.dp)).background(Color.White.copy(alpha = alpha)))
}

@Composable
fun ErrorCard(message: String, onRetry: () -> Unit) {
    // The yellow tint gives the panel a top shifted toward yellow and a yellow border at 0.30
    // alpha, through GlassPanel.
    GlassPanel(Modifier.fillMaxWidth(), 20, Cx.yellow) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Something went wrong", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Text(message, color = Cx.textDim, fontSize = 12.sp)
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(Cx.purple.copy(alpha = 0.18f))
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) { Text("Try again", color = Cx.purple, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
fun EmptyState(title: String, detail: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = Color.White, fontWeight = FontWeight.Bold)
        Text(detail, color = Cx.textDim, fontSize = 12.sp)
    }
}

@Composable
fun LoadingBlock(height: Int = 200) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This is a single shimmer block with 24 dp corners, and its height is given in dp.
        ShimmerBox(Modifier.fillMaxWidth().height(height.dp), 24)
    }
}

@Composable
fun PageDots(count: Int, current: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The active dot is 18 dp wide and the others are 6 dp. Each dot animates on its own over
        // 220 ms, so the old dot shrinks while the new one grows. If current is outside 0 until
        // count, no dot is highlighted.
        repeat(count) { index ->
            val width by animateFloatAsState(if (index == current) 18f else 6f, tween(220), label = "dotWidth")
            val color by animateColorAsState(if (index == current) Cx.purple else Color.White.copy(alpha = 0.25f), tween(220), label = "dotColor")
            Box(Modifier.width(width.dp).height(6.dp).clip(CircleShape).background(color))
        }
    }
}
