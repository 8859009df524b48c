package com.eldalix.app.data.watchlist

import android.content.Context
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.data.model.WatchlistSyncRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * In-app watchlist store ("My Watchlist").
 *
 * The source of truth is the account watchlist on the server, so a watchlist
 * follows the account across devices. Signed-out users cannot save items and
 * get a "log in" notice instead.
 */
object WatchlistManager {

    private lateinit var tokenStore: TokenStore
    private val api = ApiClient.service

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    // Ordered sets (insertion order = display order, newest-appended last).
    private val movieIds = LinkedHashSet<String>()
    private val tvIds = LinkedHashSet<String>()

    private val _savedKeys = MutableStateFlow<Set<String>>(emptySet())
    val savedKeys: StateFlow<Set<String>> = _savedKeys.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    fun init(context: Context) {
        // Repeated calls are ignored, so only the first context creates the store and starts a
        // refresh.
        if (::tokenStore.isInitialized) return
        tokenStore = TokenStore(context)
        scope.launch { refreshFromServer() }
    }

    fun clearNotice() { _notice.value = null }

    /**
     * Pull the account watchlist. Logged-out: no-op (nothing to fetch).
     */
    suspend fun refreshFromServer(): Unit = withContext(Dispatchers.IO) {
        // Runs on IO, like a toggle, so the lock is never held while waiting for the caller's
        // thread (a view model's main thread) to be free.
        // A null token ends here with no network call and leaves the lists unchanged.
        val token = tokenStore.tokenFlow.first() ?: return@withContext
        lock.withLock {
            runCatching { api.getLibrary("Bearer $token") }
                .onSuccess { res ->
                    if (res.success) {
                        // Replaces rather than merges, so items saved locally but missing from the
                        // server response are dropped.
                        movieIds.clear(); movieIds.addAll(res.watchlistMovieIds)
                        tvIds.clear(); tvIds.addAll(res.watchlistTvIds)
                        publish()
                    }
                }
                // Failures keep the last known list.
        }
    }

    fun isSaved(item: MediaItem): Boolean = key(item) in _savedKeys.value

    /**
     * Toggle an item. Logged-out: show a "log in" notice. Logged-in:
     * optimistic local flip + watchlist sync, rolled back with a "check your
     * connection" notice when the sync fails.
     */
    fun toggle(item: MediaItem) {
        scope.launch {
            val token = tokenStore.tokenFlow.first()
            if (token == null) {
                _notice.value = "Log in to save to your watchlist"
                return@launch
            }
            // One toggle or refresh at a time: the sets are shared across IO threads, and each
            // rollback must undo its own flip, not one made meanwhile.
            lock.withLock {
                // Every type other than "tv" goes to the movie set.
                val ids = if (item.type == "tv") tvIds else movieIds
                // Optimistic flip.
                if (item.id in ids) ids.remove(item.id) else ids.add(item.id)
                publish()

                // The whole list of both types is sent, not just the changed id, so the server copy
                // is replaced by the local sets.
                val result = runCatching {
                    api.syncWatchlist(
                        "Bearer $token",
                        WatchlistSyncRequest(movieIds.toList(), tvIds.toList())
                    )
                }
                // A thrown exception and a response with success == false are treated alike: both
                // count as a failed sync and trigger the rollback.
                val ok = result.getOrNull()?.success == true
                if (!ok) {
                    // Roll back the optimistic flip.
                    if (item.id in ids) ids.remove(item.id) else ids.add(item.id)
                    publish()
                    _notice.value = "Couldn't update watchlist — check your connection"
                }
            }
        }
    }

    private fun publish() {
        _savedKeys.value = movieIds.map { "movie:$it" }.toSet() +
            tvIds.map { "tv:$it" }.toSet()
    }

    /**
     * Matches the prefixes built in publish() only when item.type is "movie" or "tv"; any other
     * type is never reported as saved.
     */
    private fun key(item: MediaItem) = "${item.type}:${item.id}"
}
