package eu.zalsato.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SocialThreadList(
    private val scope: CoroutineScope,
    private val store: SocialStore,
    private val account: SocialAccount,
    private val threads: MutableState<List<SocialThread>?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val selected: MutableState<SocialThread?>,
    private val refresh: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Builds the lazy list content by passing every captured state, including the nullable thread
     * list, plus the receiving LazyListScope to buildThreadList.
     */
    override fun invoke(listScope: LazyListScope) {
        buildThreadList(scope, store, account, threads, loading, error, draft, sending, selected, refresh, listScope)
    }
}
