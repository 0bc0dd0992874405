package eu.zalsato.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Persisted appearance settings: theme, display mode, reduce motion and
 * card tilt. Holds observable state so the UI recomposes when a choice
 * changes, and pushes the active palette into [Cx] on every change.
 */
class AppearanceStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("cortex-appearance", Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored id falls back to Cosmic; mode falls back to Theme the same way.
     */
    var theme by mutableStateOf(
        CortexTheme.entries.firstOrNull { it.id == prefs.getString("theme", CortexTheme.Cosmic.id) }
            ?: CortexTheme.Cosmic,
    )
        private set
    var mode by mutableStateOf(
        DisplayMode.entries.firstOrNull { it.id == prefs.getString("mode", DisplayMode.Theme.id) }
            ?: DisplayMode.Theme,
    )
        private set
    var reduceMotion by mutableStateOf(prefs.getBoolean("reduceMotion", false))
        private set
    var cardTilt by mutableStateOf(prefs.getBoolean("cardTilt", true))
        private set

    /** Whether the system is currently in night mode (for [DisplayMode.System]). */
    var systemDark by mutableStateOf(true)
        private set

    val isLight: Boolean
        get() = when (mode) {
            DisplayMode.Theme -> theme.light
            DisplayMode.System -> !systemDark
            DisplayMode.Dark -> false
            DisplayMode.Light -> true
        }

    /** Records the system night-mode state and reapplies the theme if it changed. */
    fun updateSystemDark(dark: Boolean) {
        // Skips reapplying when the night-mode state has not changed.
        if (systemDark == dark) return
        systemDark = dark
        apply()
    }

    fun chooseTheme(value: CortexTheme) {
        theme = value
        prefs.edit().putString("theme", value.id).apply()
        apply()
    }

    fun chooseMode(value: DisplayMode) {
        mode = value
        prefs.edit().putString("mode", value.id).apply()
        apply()
    }

    fun toggleReduceMotion(value: Boolean) {
        reduceMotion = value
        prefs.edit().putBoolean("reduceMotion", value).apply()
        apply()
    }

    fun toggleCardTilt(value: Boolean) {
        cardTilt = value
        prefs.edit().putBoolean("cardTilt", value).apply()
        apply()
    }

    /**
     * Pushes the current choices into the global Cx and Motion; every setter calls this after
     * saving.
     */
    fun apply() {
        Cx.applyTheme(theme, isLight)
        Motion.reduce = reduceMotion
        Motion.cardTilt = cardTilt
    }

    companion object {
        @Volatile private var instance: AppearanceStore? = null

        /**
         * Double-checked locking; only the application context is kept, so the singleton holds no
         * activity.
         */
        fun get(context: Context): AppearanceStore = instance ?: synchronized(this) {
            instance ?: AppearanceStore(context.applicationContext).also {
                // The palette is applied before the instance is published, so every caller of get
                // finds it already active.
                it.apply()
                instance = it
            }
        }
    }
}
