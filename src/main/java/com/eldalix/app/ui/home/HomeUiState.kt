package com.eldalix.app.ui.home

import com.eldalix.app.data.model.MediaItem

sealed interface HomeUiState {
    data object Loading : HomeUiState
    /**
     * Built when at least one fetch succeeded; either list may be empty.
     */
    data class Data(
        val latestMovies: List<MediaItem>,
        val latestTv: List<MediaItem>,
        val latestAll: List<MediaItem>,
        val featuredItem: MediaItem? = null
    ) : HomeUiState

    data class Error(val message: String) : HomeUiState
}
