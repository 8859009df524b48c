/*
 * Serializable library reply whose missing JSON fields decode as false or as empty movie and TV
 * watchlist id lists.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryResponse(
    val success: Boolean = false,
    val watchlistMovieIds: List<String> = emptyList(),
    val watchlistTvIds: List<String> = emptyList()
)
