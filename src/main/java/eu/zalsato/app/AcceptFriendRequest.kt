/*
 * Accepts a friend request via SocialApi, then reloads the screen lists; any exception is stored
 * in error instead of propagating.
 */
package eu.zalsato.app

import androidx.compose.runtime.MutableState

internal suspend fun acceptFriendRequest(
    store: SocialStore,
    request: SocialRequest,
    loading: MutableState<Boolean>,
    threads: MutableState<List<SocialThread>>,
    friends: MutableState<List<SocialFriend>>,
    requests: MutableState<List<SocialRequest>>,
    error: MutableState<String?>,
) {
    try {
        // With no cookie the accept call is skipped, yet the reload still runs.
        store.cookie?.let { SocialApi.acceptFriend(it, request.requesterId) }
        reloadSocialScreen(store, loading, threads, friends, requests, error)
    } catch (err: Exception) {
        error.value = err.message
    }
}
