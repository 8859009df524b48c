/*
 * Holds the filter selection and paged media list for one media type, published as one observable
 * state flow. Construction launches two coroutines: one fetches the filter options, the other
 * loads page one. Filter changes write the new selection into state and restart from page one,
 * cancelling the running load through the shared job. Next-page loads append to the list.
 */
package com.eldalix.app.ui.grid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.model.MediaItem
import com.eldalix.app.data.model.toMediaItem
import com.eldalix.app.data.repository.MediaRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

open class GridViewModel(
    val mediaType: MediaType,
    private val repository: MediaRepository = MediaRepository()
) : ViewModel() {

    /**
     * Starts with isLoading true, so observers see a loading state before the first-page coroutine
     * has run.
     */
    private val _uiState = MutableStateFlow(GridUiState(isLoading = true))
    val uiState: StateFlow<GridUiState> = _uiState.asStateFlow()

    init {
        loadFilters()
        loadFirstPage()
    }

    private fun loadFilters() {
        viewModelScope.launch {
            // Only success updates state, so a failed options request leaves the genre, year and
            // language lists as they were.
            val contentType = if (mediaType == MediaType.MOVIE) "movie" else "tv"
            repository.getFilters(contentType).onSuccess { res ->
                _uiState.value = _uiState.value.copy(
                    genres = res.genres,
                    years = res.years.map { it.toString() },
                    languages = res.languages
                )
            }
        }
    }

    /**
     * Genre, year and language compare against the UNCHANGED sentinel by identity, so passing null
     * clears that filter, while sort treats null as keep and cannot be cleared here. Example:
     * updateFilters(genre = null) clears genre, keeps the rest, then reloads.
     */
    fun updateFilters(
        genre: String? = UNCHANGED,
        year: String? = UNCHANGED,
        language: String? = UNCHANGED,
        sort: String? = null
    ) {
        val current = _uiState.value
        _uiState.value = current.copy(
            selectedGenre = if (genre === UNCHANGED) current.selectedGenre else genre,
            selectedYear = if (year === UNCHANGED) current.selectedYear else year,
            selectedLanguage = if (language === UNCHANGED) current.selectedLanguage else language,
            selectedSort = sort ?: current.selectedSort
        )
        loadFirstPage()
    }

    fun clearFilters() {
        _uiState.value = _uiState.value.copy(
            selectedGenre = null,
            selectedYear = null,
            selectedLanguage = null,
            selectedSort = "newest"
        )
        loadFirstPage()
    }

    /**
     * The running page load; a first-page load cancels it, so an older request never lands.
     */
    private var loadJob: Job? = null

    fun loadFirstPage() {
        // The selection is captured before launching, and each later write reasserts its filter
        // fields, so the reload keeps the filters in place when this call was made.
        val selection = _uiState.value
        loadJob?.cancel()
        // Stored so the next loadFirstPage can cancel it, whichever load last assigned the job.
        loadJob = viewModelScope.launch {
            // While isLoading is true, loadNextPage returns early. An empty first page sets
            // endReached, so page two is never requested. A failure keeps the list empty and
            // stores the message, with a generic fallback when there is none.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = null,
                isLoadingMore = false,
                items = emptyList(),
                page = 1,
                endReached = false,
                selectedGenre = selection.selectedGenre,
                selectedYear = selection.selectedYear,
                selectedLanguage = selection.selectedLanguage,
                selectedSort = selection.selectedSort
            )
            // fetchPage reads filters from the state just written, so it sees this selection. The
            // repository turns cancellation into a failure, so a cancelled load stops here.
            fetchPage(page = 1).also { ensureActive() }
                .onSuccess { list ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        items = list,
                        page = 1,
                        endReached = list.isEmpty(),
                        selectedGenre = selection.selectedGenre,
                        selectedYear = selection.selectedYear,
                        selectedLanguage = selection.selectedLanguage,
                        selectedSort = selection.selectedSort,
                        error = null
                    )
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        items = emptyList(),
                        error = e.message ?: "Unable to load",
                        selectedGenre = selection.selectedGenre,
                        selectedYear = selection.selectedYear,
                        selectedLanguage = selection.selectedLanguage,
                        selectedSort = selection.selectedSort
                    )
                }
        }
    }

    fun loadNextPage() {
        val state = _uiState.value
        // Returns when a first page or another append is loading, or after an empty page has
        // marked the end.
        if (state.isLoading || state.isLoadingMore || state.endReached) return
        loadJob = viewModelScope.launch {
            // Writes derive from the snapshot taken on entry; a reset landing mid-request cancels
            // this load, so its result never overwrites the new filters.
            _uiState.value = state.copy(isLoadingMore = true)
            // Example: with page 2 loaded, this requests page 3. On success, page 3's items are
            // appended and page becomes 3. On failure, page stays 2, so the next call asks for
            // page 3 again.
            val nextPage = state.page + 1
            fetchPage(page = nextPage).also { ensureActive() }
                .onSuccess { list ->
                    _uiState.value = state.copy(
                        isLoadingMore = false,
                        items = state.items + list,
                        page = nextPage,
                        endReached = list.isEmpty()
                    )
                }
                .onFailure {
                    // The failure is dropped without an error message; only the loading flag is
                    // cleared.
                    _uiState.value = state.copy(isLoadingMore = false)
                }
        }
    }

    private suspend fun fetchPage(page: Int): Result<List<MediaItem>> {
        val selection = _uiState.value
        // Both branches pass the same filters and differ only in the repository call. Result.map
        // converts the items to MediaItem on success and passes a failure through unchanged.
        return when (mediaType) {
            MediaType.MOVIE -> {
                repository.getMoviesPage(
                    page = page,
                    sort = selection.selectedSort,
                    genre = selection.selectedGenre,
                    year = selection.selectedYear,
                    language = selection.selectedLanguage
                ).map { res -> res.items.map { it.toMediaItem() } }
            }
            MediaType.TV -> {
                repository.getTvShowsPage(
                    page = page,
                    sort = selection.selectedSort,
                    genre = selection.selectedGenre,
                    year = selection.selectedYear,
                    language = selection.selectedLanguage
                ).map { res -> res.items.map { it.toMediaItem() } }
            }
        }
    }

    companion object {
        // Sentinel meaning "keep the currently selected value"
        val UNCHANGED = "__UNCHANGED__"
    }
}
