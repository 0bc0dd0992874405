/*
 * Builds the Glance pieces that home-screen widgets are assembled from: a header row, a large
 * cover card and a compact list line, plus helpers that fetch row data, load cover bitmaps and map
 * a size to a cell count. Each tappable piece wraps an Intent aimed at MainActivity with a view
 * URI, either for one title by its id or for the release feed. A caller is expected to get rows
 * from loadRows, then pass the same list to artworkFor, and hand each row with the bitmap at the
 * same index to Hero or MiniRow. Both draw a fallback when the bitmap is null, and the badge text
 * is passed in separately and shown only when non-null.
 */
package eu.zalsato.app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import eu.zalsato.app.MainActivity

private fun openAnime(context: Context, animeId: Int): Action {
    val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse("cortexanime://anime/$animeId")
        // NEW_TASK lets the launch start from a widget, which has no activity task of its own.
        // CLEAR_TOP closes any activities sitting above an existing MainActivity in its task.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    return actionStartActivity(intent)
}

/**
 * Same launch setup as openAnime, but with a fixed URI that carries no id.
 */
private fun openFeed(context: Context): Action {
    val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        data = Uri.parse("cortexanime://new")
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    return actionStartActivity(intent)
}

/**
 * The little branded header: the cortex mark + wordmark, with an optional
 * right-aligned note. Tapping it opens the release feed.
 */
@Composable
internal fun BrandMark(context: Context, trailing: String?) {
    // The whole row is one click target, so a tap on the dot, the wordmark, the gap or the
    // trailing note opens the feed.
    Row(
        modifier = GlanceModifier.fillMaxWidth().clickable(openFeed(context)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A tiny purple dot stands in for the cortex mark.
        Box(
            modifier = GlanceModifier
                .size(16.dp)
                .cornerRadius(8.dp)
                .background(WidgetColors.purple)
        ) { WidgetFragments.brandLetter() }
        Spacer(GlanceModifier.width(6.dp))
        Text(
            text = "CORTEX",
            style = TextStyle(
                color = WidgetColors.white,
                fontSize = 9.5f.sp,
                fontWeight = FontWeight.Bold
            )
        )
        // The weighted spacer takes all the leftover width and pushes the trailing note to the
        // right edge; when trailing is null, nothing follows it.
        Spacer(GlanceModifier.defaultWeight())
        if (trailing != null) {
            Text(
                text = trailing,
                style = TextStyle(
                    color = WidgetColors.faint,
                    fontSize = 8f.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * The "cover card": poster art that fills the frame, with the episode number
 * set huge in the top-right corner and a mint availability badge when there is one.
 * Tapping opens the title.
 */
@Composable
internal fun Hero(
    context: Context,
    row: WidgetRow,
    bitmap: Bitmap?,
    height: Int,
    badge: String?,
    modifier: GlanceModifier = GlanceModifier
) {
    // Children of this Box are layered in order: the art or fallback plate at the bottom, the
    // episode numeral over it, and the chips and title plate on top. The caller's modifier comes
    // first, and the full width, the height in dp and the click action are chained after it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .cornerRadius(16.dp)
            .background(WidgetColors.panel)
            .clickable(openAnime(context, row.animeId))
    ) {
        // With a bitmap, Crop fills the card and trims whatever overflows the card's aspect ratio.
        if (bitmap != null) {
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = row.title,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // No art: a flat plate with the title's initial.
            Box(
                modifier = GlanceModifier.fillMaxSize().background(WidgetColors.panel)
            ) {
                // The initial comes from the first character; "naruto" shows N, and an empty title
                // yields an empty string, so the plate shows no letter.
                Text(
                    text = row.title.take(1).uppercase(),
                    style = TextStyle(
                        color = WidgetColors.purple,
                        fontSize = 34f.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = GlanceModifier.padding(14.dp)
                )
            }
        }

        // A big episode number parked in the top-right.
        Box(modifier = GlanceModifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
            // An episode of 0 or below is treated as unknown, so neither the numeral nor the EP
            // chip is drawn.
            if (row.episode > 0) {
                // padStart pads to two digits, so 7 becomes 07 while 12 and 123 stay as they are.
                // The colour's top byte 0x40 makes it white at about a quarter opacity.
                Text(
                    text = row.episode.toString().padStart(2, '0'),
                    style = TextStyle(
                        color = ColorProvider(Color(0x40FFFFFF)),
                        fontSize = 34f.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = GlanceModifier.padding(end = 8.dp, top = 2.dp)
                )
            }
        }

        // Title plate on a scrim at the bottom so the title reads on any poster.
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(9.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chip and its trailing spacer appear together, so a badge shown alone starts
                // flush left with no gap.
                if (row.episode > 0) {
                    Box(
                        modifier = GlanceModifier
                            .cornerRadius(6.dp)
                            .background(WidgetColors.chip)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "EP ${row.episode}",
                            style = TextStyle(
                                color = WidgetColors.white,
                                fontSize = 8.5f.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    Spacer(GlanceModifier.width(5.dp))
                }
                // The badge uses the background colour as its text colour, so it reads against the
                // mint fill.
                if (badge != null) {
                    Box(
                        modifier = GlanceModifier
                            .cornerRadius(6.dp)
                            .background(WidgetColors.mint)
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = badge,
                            style = TextStyle(
                                color = WidgetColors.background,
                                fontSize = 8.5f.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
            Spacer(GlanceModifier.height(5.dp))
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .cornerRadius(20.dp)
                    .background(WidgetColors.scrim)
                    .padding(horizontal = 7.dp, vertical = 6.dp)
            ) {
                // Titles longer than two lines are cut, which keeps the plate's height bounded.
                Text(
                    text = row.title,
                    maxLines = 2,
                    style = TextStyle(
                        color = WidgetColors.white,
                        fontSize = 13f.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

/**
 * One line of a list rail: cover sliver, title, and a quiet episode/availability note.
 */
@Composable
internal fun MiniRow(context: Context, row: WidgetRow, bitmap: Bitmap?, badge: String?) {
    // Like Hero, the whole line is a single target that opens the title by its id.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .cornerRadius(10.dp)
            .background(WidgetColors.panel)
            .clickable(openAnime(context, row.animeId))
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 26 by 34 dp slot. With no bitmap it shows the episode number instead, and with
        // neither it stays an empty dark tile.
        Box(
            modifier = GlanceModifier
                .size(26.dp, 34.dp)
                .cornerRadius(7.dp)
                .background(WidgetColors.background)
        ) {
            if (bitmap != null) {
                Image(
                    provider = ImageProvider(bitmap),
                    contentDescription = row.title,
                    modifier = GlanceModifier.fillMaxSize().cornerRadius(7.dp),
                    contentScale = ContentScale.Crop
                )
            } else if (row.episode > 0) {
                Text(
                    text = row.episode.toString(),
                    style = TextStyle(
                        color = WidgetColors.purple,
                        fontSize = 11f.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = GlanceModifier.padding(start = 8.dp, top = 9.dp)
                )
            }
        }
        Spacer(GlanceModifier.width(7.dp))
        // The default weight gives the text column all the width left after the slot and spacer,
        // and the one-line limit truncates longer titles.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                text = row.title,
                maxLines = 1,
                style = TextStyle(
                    color = WidgetColors.white,
                    fontSize = 10.5f.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            // Example notes: episode 5 with badge "NEW" gives "EP 5  ·  NEW"; episode 0 with a
            // badge gives the badge alone; neither gives an empty string. The separator is only
            // added when the episode text came first.
            val note = buildString {
                if (row.episode > 0) append("EP ${row.episode}")
                if (badge != null) {
                    if (isNotEmpty()) append("  ·  ")
                    append(badge)
                }
            }
            // The note turns mint whenever a badge is present, even when the episode number comes
            // before it.
            Text(
                text = note,
                maxLines = 1,
                style = TextStyle(
                    color = if (badge != null) WidgetColors.mint else WidgetColors.faint,
                    fontSize = 8f.sp
                )
            )
        }
    }
}

/** Loads the covers for the first [count] of [rows], one after another, at the given size. */
internal suspend fun artworkFor(
    context: Context,
    rows: List<WidgetRow>,
    count: Int,
    width: Int,
    height: Int
): List<Bitmap?> = rows.take(count).map { WidgetArt.load(context, it.cover, width, height) }

/**
 * Fetches the rows for [kind]. Returns the rows and whether they are stale
 * (never stored, or stored more than 45 minutes ago).
 */
internal suspend fun loadRows(context: Context, kind: String, limit: Int): Pair<List<WidgetRow>, Boolean> {
    // Any kind other than "trending" or "airings", including an unknown string, falls back to
    // releases. Each fetch returns its rows together with the time they were stored in
    // milliseconds, where 0 means never stored.
    val (rows, storedAt) = when (kind) {
        "trending" -> WidgetData.fetchTrending(context, limit)
        "airings" -> WidgetData.fetchAirings(context, limit)
        else -> WidgetData.fetchReleases(context, limit)
    }
    // Example: rows stored 50 minutes ago give 3,000,000 ms, which is above the 2,700,000 ms
    // limit, so they are stale; rows stored 10 minutes ago are fresh. A storedAt of 0 is stale
    // either way.
    return rows to (System.currentTimeMillis() - storedAt > 45 * 60_000L || storedAt == 0L)
}

/** Number of cells (1 to 4) for the given size in dp. */
fun cellsFor(sizeDp: Float): Int = when {
    // The checks run in order, so 149.9 gives 1, 150 and 219 give 2, 220 gives 3, and anything
    // from 300 up, however large, gives 4. Zero or negative sizes give 1.
    sizeDp < 150 -> 1
    sizeDp < 220 -> 2
    sizeDp < 300 -> 3
    else -> 4
}
