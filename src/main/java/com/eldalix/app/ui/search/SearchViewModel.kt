/*
 * Runs debounced movie and TV searches for typed text and publishes each step as a new
 * SearchUiState. onQueryChange stores the query immediately, then resets the results for blank
 * input or schedules runSearch after 350 ms. A query saved under "q" goes through the same path
 * when the view model is built.
 */
package com.eldalix.app.ui.search

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.model.toMediaItem
import com.eldalix.app.data.repository.MediaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    private val repository = MediaRepository()

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    private var debounceJob: Job? = null

    init {
        val initial = savedStateHandle.get<String>("q")
        if (!initial.isNullOrBlank()) onQueryChange(initial)
    }

    fun onQueryChange(query: String) {
        _uiState.value = _uiState.value.copy(query = query)
        // Cancelling first means each keystroke drops the earlier job, so only the last query
        // typed within 350 ms reaches runSearch.
        debounceJob?.cancel()
        if (query.isBlank()) {
            _uiState.value = _uiState.value.copy(results = emptyList(), isLoading = false, searched = false)
            return
        }
        // Debounce typing before searching
        debounceJob = viewModelScope.launch {
            delay(350)
            runSearch(query)
        }
    }

    private suspend fun runSearch(query: String) {
        _uiState.value = _uiState.value.copy(isLoading = true)
        // A failed movie or TV lookup adds an empty list instead of failing the whole search, and
        // movies are listed before shows.
        val movies = repository.searchMovies(query).getOrNull()?.map { it.toMediaItem() } ?: emptyList()
        val shows  = repository.searchTvShows(query).getOrNull()?.map { it.toMediaItem() } ?: emptyList()
        _uiState.value = _uiState.value.copy(
            results = movies + shows,
            isLoading = false,
            searched = true,
        )
    }
}
