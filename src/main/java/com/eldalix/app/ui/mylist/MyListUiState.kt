/*
 * Holds the saved-list screen state: resolved media items and a loading flag.
 */
package com.eldalix.app.ui.mylist

import com.eldalix.app.data.model.MediaItem

data class MyListUiState(
    val items: List<MediaItem> = emptyList(),
    val isLoading: Boolean = true,
)
