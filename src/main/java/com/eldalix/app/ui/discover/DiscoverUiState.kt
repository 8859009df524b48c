/*
 * Holds the Discover screen state, which defaults to the full mood list.
 */
package com.eldalix.app.ui.discover

data class DiscoverUiState(
    val categories: List<MoodCategory> = ALL_MOODS
)
