/*
 * Deletes one message by id in a launched coroutine, then reloads the thread's messages without a
 * spinner.
 */
package eu.zalsato.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SocialChatThreadDelete(
    private val scope: CoroutineScope,
    private val store: SocialStore,
    private val thread: SocialThread,
    private val messages: SnapshotStateList<SocialMessage>,
    private val error: MutableState<String?>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        scope.launch {
            // With no cookie the delete call is skipped but the reload still runs; an exception
            // from either step is put into error.
            try { store.cookie?.let { SocialApi.delete(it, id) }; chatThreadScreenLoad(store, thread, messages, error, showSpinner = false) }
            catch (e: Exception) { chatThreadSetError(error, e.message) }
        }
    }
}
