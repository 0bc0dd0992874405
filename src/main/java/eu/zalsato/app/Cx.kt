package eu.zalsato.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// Colors that follow the active theme: read as ordinary properties from any
// composable. Backed by observable Compose state, so readers recompose when
// the theme changes.
object Cx {
    /**
     * Defaults equal Cosmic in dark form, so colors are sensible before applyTheme runs.
     */
    private var accentState by mutableStateOf(CortexTheme.Cosmic.accent)

    val purple: Color get() = accentState
    val purpleDeep: Color get() = lerp(accentState, Color.Black, 0.34f)

    val purpleGlow: Brush
        get() = Brush.linearGradient(
            listOf(accentState.copy(alpha = 0.30f), purpleDeep.copy(alpha = 0.10f), Color.Transparent)
        )

    private var bgState by mutableStateOf(CortexTheme.Cosmic.background)
    private var lightState by mutableStateOf(false)

    val black: Color get() = bgState
    private var panelState by mutableStateOf(Color(0xFF141020))
    private var panelHighState by mutableStateOf(Color(0xFF1B1729))

    val panel: Color get() = panelState
    val panelHigh: Color get() = panelHighState
    /**
     * panelSoft is deliberately the same as panelHigh.
     */
    val panelSoft: Color get() = panelHighState
    val hairline get() = hairlineState

    private var textState by mutableStateOf(Color(0xEBFFFFFF))
    private var textDimState by mutableStateOf(Color(0x99FFFFFF))
    private var textFaintState by mutableStateOf(Color(0x66FFFFFF))
    private var hairlineState by mutableStateOf(Color(0x14FFFFFF))

    val text: Color get() = textState
    val textDim: Color get() = textDimState
    val textFaint: Color get() = textFaintState

    val light: Boolean get() = lightState

    // Fixed colors that don't follow the theme
    val mint = Color(0xFF59E5B8)
    val cyan = Color(0xFF52B8DC)
    val yellow = Color(0xFFFFD166)
    val pink = Color(0xFFFF7AB6)
    val white = Color(0xFFFFFFFF)

    /**
     * Always black-based, whatever the theme, because it darkens artwork under overlaid text.
     */
    val heroScrim
        get() = Brush.verticalGradient(
            0f to Color.Transparent,
            0.42f to Color.Black.copy(alpha = 0.35f),
            0.72f to Color.Black.copy(alpha = 0.86f),
            1f to Color.Black
        )

    // Switches every theme-following color to the given theme, in light or dark form.
    fun applyTheme(theme: CortexTheme, light: Boolean) {
        // Each write recomposes its readers. light comes from the caller, so it can differ from
        // theme.light; then the background moves most of the way to white or black to match.
        val background = when {
            light == theme.light -> theme.background
            light -> lerp(theme.background, Color.White, 0.94f)
            else -> lerp(theme.background, Color.Black, 0.92f)
        }
        accentState = theme.accent
        bgState = background
        lightState = light
        if (light) {
            // Light panels sit 70% and 88% of the way to white. The text switches to dark,
            // semi-transparent tones.
            panelState = lerp(background, Color.White, 0.70f)
            panelHighState = lerp(background, Color.White, 0.88f)
            textState = Color(0xF21A1712)
            textDimState = Color(0xA6201C17)
            textFaintState = Color(0x7A201C17)
            hairlineState = Color(0x1F000000)
        } else {
            // Dark panels are only 7% and 12% brighter than the background.
            panelState = lerp(background, Color.White, 0.07f)
            panelHighState = lerp(background, Color.White, 0.12f)
            textState = Color(0xEBFFFFFF)
            textDimState = Color(0x99FFFFFF)
            textFaintState = Color(0x66FFFFFF)
            hairlineState = Color(0x14FFFFFF)
        }
    }
}
