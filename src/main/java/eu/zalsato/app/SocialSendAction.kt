package eu.zalsato.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SocialSendAction(
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val store: SocialStore,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val threads: MutableState<List<SocialThread>>,
    private val loading: MutableState<Boolean>,
    private val selected: MutableState<SocialThread?>,
) : () -> Unit {
    /**
     * Forwards the captured draft text, thread list, loading flag and selection to sendDraft on
     * every call.
     */
    override fun invoke() {
        sendDraft(scope, text, store, sending, error, threads, loading, selected)
    }
}
