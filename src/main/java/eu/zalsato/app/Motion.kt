package eu.zalsato.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Motion preferences. */
object Motion {
    /** Reduce motion. */
    var reduce by mutableStateOf(false)

    /** Tilt effect on cards. */
    var cardTilt by mutableStateOf(true)
}
