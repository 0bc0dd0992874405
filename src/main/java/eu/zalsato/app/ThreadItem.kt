/*
 * Renders the thread at an index of a fixed list as a clickable card. The index must come from
 * this same list, or the lookup throws.
 */
package eu.zalsato.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ThreadItem(
    private val threads: List<SocialThread>,
    private val openState: MutableState<SocialThread?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = threads[index]
        SocialCard(modifier = Modifier.clickable(onClick = SocialThreadClick(thread = t, openState = openState)), content = SocialThreadContent(thread = t))
    }
}
