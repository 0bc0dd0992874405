/*
 * Renders one chat message from items by its list index as a MessageBubble. Its delete callback is
 * a SocialChatThreadDelete built from the same scope, store, thread, message list and error state,
 * so a delete reloads that list.
 */
package eu.zalsato.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class ChatThreadItemContent(
    private val items: List<SocialMessage>,
    private val store: SocialStore,
    private val thread: SocialThread,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<SocialMessage>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun Content(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val message = items[index]
        // Remembered on all five inputs, so recomposition reuses one callback until any of them
        // changes.
        MessageBubble(store = store, myUsername = thread.username, message = message, onDelete = remember(scope, store, thread, messages, error) {
            SocialChatThreadDelete(scope, store, thread, messages, error)
        })
    }
}
