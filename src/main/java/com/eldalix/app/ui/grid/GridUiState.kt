package com.eldalix.app.ui.grid

import com.eldalix.app.data.model.MediaItem

/**
 * A null selection means "any"; sort starts at "newest", the server's default order.
 */
data class GridUiState(
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val items: List<MediaItem> = emptyList(),
    val page: Int = 1,
    val endReached: Boolean = false,
    val selectedGenre: String? = null,
    val selectedYear: String? = null,
    val selectedLanguage: String? = null,
    val selectedSort: String = "newest",
    val genres: List<String> = emptyList(),
    val years: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
)
