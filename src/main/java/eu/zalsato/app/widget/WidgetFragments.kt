/*
 * Holds composable lambdas shared by the widgets: numberOneBadge wraps numberOneLabel in a purple
 * rounded box, and brandLetter draws a small bold letter in the background colour.
 */
package eu.zalsato.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Box
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * Reusable composable fragments for the widgets.
 */
internal object WidgetFragments {
  /**
   * The text colour equals the widget background, so the letter shows only when drawn over a
   * differently coloured surface.
   */
  public val brandLetter: @Composable () -> Unit = {
    Text(
      "C",
      GlanceModifier.padding(
        start = 4.dp,
        top = 2.dp
      ),
      TextStyle(
        color = WidgetColors.background,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
      )
    )
  }

  /**
   * Uses the background colour so it contrasts with numberOneBadge's purple badge.
   */
  public val numberOneLabel: @Composable () -> Unit = {
    Text(
      "NO. 1",
      style = TextStyle(
        color = WidgetColors.background,
        fontSize = 8.5.sp,
        fontWeight = FontWeight.Bold
      )
    )
  }

  /**
   * The padding before cornerRadius and background acts as an outer margin, and the padding after
   * them sits inside the purple fill around the label.
   */
  public val numberOneBadge: @Composable () -> Unit = {
    Box(
      modifier = GlanceModifier
        .padding(7.dp)
        .cornerRadius(6.dp)
        .background(WidgetColors.purple)
        .padding(
          horizontal = 6.dp,
          vertical = 2.dp
        ),
      content = numberOneLabel
    )
  }
}
