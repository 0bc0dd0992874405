package eu.zalsato.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Launcher icon choice. Each [LauncherIcon] maps to an activity alias; the
 * chosen alias is enabled and the others are disabled. The choice persists
 * in shared preferences.
 */
object LauncherIcons {
    private const val PREFS = "cortex-launcher-icon"
    private const val KEY = "icon"

    fun enabled(context: Context): LauncherIcon {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        // An absent or unrecognised stored name falls back to Cosmic, so a value left by an entry
        // that no longer exists still resolves.
        return LauncherIcon.entries.firstOrNull { it.name == stored } ?: LauncherIcon.Cosmic
    }

    private fun state(context: Context, icon: LauncherIcon): Int =
        state(context, ComponentName(context, context.packageName + icon.alias))

    private fun state(context: Context, component: ComponentName): Int =
        context.packageManager.getComponentEnabledSetting(component)

    /** Switches the launcher icon; returns the icon that is now in effect. */
    fun select(context: Context, icon: LauncherIcon): LauncherIcon {
        val pm = context.packageManager
        // The alias is appended to the package name, e.g. "eu.zalsato.app" plus
        // ".LauncherCosmic" gives "eu.zalsato.app.LauncherCosmic".
        val target = ComponentName(context, context.packageName + icon.alias)
        // Enable the target before disabling the others.
        runCatching {
            pm.setComponentEnabledSetting(
                target,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        }
        // DEFAULT is accepted only for Cosmic, the one alias the manifest enables, so it counts as
        // in effect when left at its manifest state; the others are disabled by default.
        val ok = state(context, target) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
            state(context, target) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && icon == LauncherIcon.Cosmic
        // If the target is not in effect, the other aliases and the stored choice stay unchanged.
        if (ok) {
            LauncherIcon.entries.filter { it != icon }.forEach { other ->
                runCatching {
                    pm.setComponentEnabledSetting(
                        ComponentName(context, context.packageName + other.alias),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                }
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, icon.name).apply()
        }
        // On failure, returns the stored choice, which is still the icon in effect.
        return if (ok) icon else enabled(context)
    }
}
