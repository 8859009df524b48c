package com.eldalix.app.ui.detail

import com.eldalix.app.data.model.DownloadLink
import com.eldalix.app.data.model.Review
import com.eldalix.app.data.model.Season

/**
 * Everything the detail screen shows for one movie or TV show; defaults are empty values.
 */
data class DetailUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val poster: String = "",
    val year: Int? = null,
    val quality: String = "",
    val genres: List<String> = emptyList(),
    val description: String = "",
    val downloadLinks: List<DownloadLink> = emptyList(),
    val watchLink: String = "",
    val trailer: String = "",
    val imdbRating: String = "",
    val averageRating: Float = 0f,
    val totalRatings: Int = 0,
    val tags: List<String> = emptyList(),
    val seasons: List<Season> = emptyList(),
    val watchedEpisodes: Set<String> = emptySet(),
    val recommendedSeasonIndex: Int = 0,
    val reviews: List<Review> = emptyList(),
)
