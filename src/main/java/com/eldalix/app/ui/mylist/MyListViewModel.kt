/*
 * Keeps the saved-list screen in step with the watchlist. Each time the set of saved keys changes,
 * the list is reloaded. Every key is looked up through the repository in parallel, and the loading
 * flag wraps each reload.
 */
package com.eldalix.app.ui.mylist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.data.model.toMediaItem
import com.eldalix.app.data.repository.MediaRepository
import com.eldalix.app.data.watchlist.WatchlistManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyListViewModel : ViewModel() {

    private val repository = MediaRepository()

    private val _uiState = MutableStateFlow(MyListUiState())
    val uiState: StateFlow<MyListUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            WatchlistManager.savedKeys.collect { keys ->
                load(keys)
            }
        }
    }

    private suspend fun load(keys: Set<String>) {
        // Only the flag changes here, so the previous items stay visible until the new lookup
        // finishes.
        _uiState.value = _uiState.value.copy(isLoading = true)
        val items = resolveItems(keys)
        _uiState.value = MyListUiState(items = items, isLoading = false)
    }

    /**
     * Lookups that fail or return nothing become null and are dropped, so the list can be shorter
     * than the key set.
     */
    private suspend fun resolveItems(keys: Set<String>): List<MediaItem> = coroutineScope {
        keys.map { key ->
            async {
                // Keys have the form "type:id"
                val parts = key.split(":", limit = 2)
                // With limit 2, "tv:1:2" gives id "1:2"; a key without a colon, such as "42",
                // gives type "42" and id "", so it is fetched as a movie with an empty id.
                val type = parts.getOrElse(0) { "movie" }
                val id   = parts.getOrElse(1) { "" }
                if (type == "tv") {
                    repository.getTvShow(id).getOrNull()?.toMediaItem()
                } else {
                    repository.getMovie(id).getOrNull()?.toMediaItem()
                }
            }
        }.awaitAll().filterNotNull()
    }
}
