/*
 * Shows the status footer of the thread list: a loading hint, any error text, and a fixed 90dp
 * bottom spacer. The loading hint and the error can appear together because they are checked
 * independently.
 */
package eu.zalsato.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SocialThreadsStatus(
    private val loadingState: MutableState<Boolean>,
    private val threadsState: MutableState<List<SocialThread>>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The hint appears only while loading with no threads yet, so a reload over an existing
        // list shows nothing here.
        if (loadingState.value && threadsState.value.isEmpty()) Text(
            text = "Loading conversations\u2026",
            modifier = Modifier.padding(vertical = 12.dp),
            color = Cx.textDim,
            fontSize = 12.sp
        )
        errorState.value?.let { Text(text = it, modifier = Modifier.padding(vertical = 8.dp), color = SocialErrorRed, fontSize = 11.sp) }
        Spacer(modifier = Modifier.height(90.dp))
    }
}
