/*
 * Sends a picked image as a chat message. It sets the sending flag and builds a data URL from the
 * image on the IO dispatcher, then clears the flag. It then either reports an oversize error or
 * passes the data URL, with no text, to chatThreadScreenSend.
 */
package eu.zalsato.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatThreadPickerAction(
    private val sending: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val error: MutableState<String?>,
    private val store: SocialStore,
    private val messages: SnapshotStateList<SocialMessage>,
    private val scope: CoroutineScope,
    private val thread: SocialThread,
) {
    suspend operator fun invoke() {
        chatThreadSetSending(sending, true)
        val dataUrl = withContext(Dispatchers.IO) { ChatImages.dataUrl(context, uri) }
        chatThreadSetSending(sending, false)
        // A null data URL is reported as a picture too large to send.
        if (dataUrl == null) chatThreadSetError(error, "That picture is too large to send. Try a smaller photo.")
        else chatThreadScreenSend(store, messages, scope, sending, thread, error, null, dataUrl)
    }
}
