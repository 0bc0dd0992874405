/*
 * Holds the widget palette as constant Glance ColorProviders, each wrapping one ARGB Compose
 * Color.
 */
package eu.zalsato.app.widget

import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider

/**
 * The widget palette, available to Glance via fixed ColorProviders.
 */
object WidgetColors {
    val background = ColorProvider(Color(0xFF0A0C15))
    val panel = ColorProvider(Color(0xFF161A29))
    val purple = ColorProvider(Color(0xFFAE61FA))
    val mint = ColorProvider(Color(0xFF58E6B7))
    val white = ColorProvider(Color(0xFFFFFFFF))
    /**
     * The leading byte is alpha, so dim, faint and chip are white at decreasing opacity.
     */
    val dim = ColorProvider(Color(0x99FFFFFF))
    val faint = ColorProvider(Color(0x66FFFFFF))
    /**
     * Same RGB as background but with partial alpha, so content behind it shows through.
     */
    val scrim = ColorProvider(Color(0xD00A0C15))
    val chip = ColorProvider(Color(0x33FFFFFF))
}
