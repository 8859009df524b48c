/*
 * An immutable search-screen snapshot, where searched tells an empty result apart from no search
 * having run.
 */
package com.eldalix.app.ui.search

import com.eldalix.app.data.model.MediaItem

data class SearchUiState(
    val query: String = "",
    val results: List<MediaItem> = emptyList(),
    val isLoading: Boolean = false,
    val searched: Boolean = false,
)
