package eu.zalsato.app

import androidx.compose.runtime.MutableState

/** Reload the live data. */
internal suspend fun socialScreenLoad(
    store: SocialStore,
    loading: MutableState<Boolean>,
    threads: MutableState<List<SocialThread>>,
    friends: MutableState<List<SocialFriend>>,
    requests: MutableState<List<SocialRequest>>,
    error: MutableState<String?>,
) {
    // Delegates entirely to reloadSocialScreen with the same state, so load and reload behave
    // alike.
    reloadSocialScreen(store, loading, threads, friends, requests, error)
}
