/*
 * Serves as the callback for a picked image URI. It passes the URI, with the captured scope,
 * sending flag, context, error state, store, message list and thread, to handleUriPicked.
 */
package eu.zalsato.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class SocialImagePick(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val context: Context,
    private val error: MutableState<String?>,
    private val store: SocialStore,
    private val messages: SnapshotStateList<SocialMessage>,
    private val thread: SocialThread,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        handleUriPicked(scope, sending, context, error, store, messages, thread, uri)
    }
}
