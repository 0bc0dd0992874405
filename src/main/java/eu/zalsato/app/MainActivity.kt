package eu.zalsato.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {

    // Data URI of the latest launch or new intent, consumed by the UI.
    private val pendingLink = mutableStateOf(null as Uri?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept until the UI callback clears it.
        pendingLink.value = intent?.data
        Downloads.ensureChannel(this)
        setContent {
            val appearance = AppearanceStore.get(androidx.compose.ui.platform.LocalContext.current)
            val systemDark = isSystemInDarkTheme()
            // Keyed on systemDark, so the store is updated only when the system setting changes,
            // not on every recomposition.
            androidx.compose.runtime.LaunchedEffect(systemDark) {
                appearance.updateSystemDark(systemDark)
            }
            // Read the theme so this scope follows its changes.
            appearance.theme
            val isLight = appearance.isLight()
            // Both schemes set the same three colours; the remaining roles come from the light or
            // dark defaults.
            val colorScheme = if (isLight) {
                lightColorScheme(
                    primary = Cx.purple,
                    background = Cx.black,
                    surface = Cx.panel
                )
            } else {
                darkColorScheme(
                    primary = Cx.purple,
                    background = Cx.black,
                    surface = Cx.panel
                )
            }
            MaterialTheme(colorScheme = colorScheme) {
                // viewModel() gives the same instance across configuration changes of this
                // activity.
                val state: AppState = viewModel()
                // The callback clears the link so each one is handled once; onNewIntent sets it
                // again.
                CortexRoot(state, pendingLink.value) { pendingLink.value = null }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        pendingLink.value = intent.data
    }
}
