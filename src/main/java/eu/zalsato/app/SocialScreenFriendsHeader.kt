/*
 * Draws the Friends header row: a title, a subtitle with the username and the unread total across
 * threads, and a sign-out button. The button launches SocialScreenHeaderClickJob in the provided
 * scope, handing it the store and the signedIn, threads and friends states.
 */
package eu.zalsato.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SocialScreenFriendsHeader(
    private val scope: CoroutineScope,
    private val store: SocialStore,
    private val account: SocialAccount?,
    private val threads: MutableState<List<SocialThread>>,
    private val signedIn: MutableState<Boolean>,
    private val friends: MutableState<List<SocialFriend>>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the width left over after the icon button, which
            // keeps the button at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Friends", color = Cx.text, fontSize = 26.sp, fontWeight = FontWeight.Black)
                // A null account shows "@you". The count sums each thread's unread, so threads
                // with 2 and 3 show 5; reading threads.value here recomposes the text when the
                // list changes.
                Text("@${account?.username ?: "you"} · ${threads.value.sumOf { thread -> thread.unread }} unread", color = Cx.textDim, fontSize = 11.sp)
            }
            IconButton(onClick = {
                scope.launch(block = SocialScreenHeaderClickJob(store, signedIn, threads, friends))
            }) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sign out", tint = Cx.textDim)
            }
        }
    }
}
