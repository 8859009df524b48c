package com.eldalix.app.data.model

/**
 * Null title or poster becomes an empty string, so MediaItem always gets non-null text; mediaType
 * tags movie versus tv.
 */
fun Movie.toMediaItem(): MediaItem = MediaItem(
    id = id,
    title = title ?: "",
    posterUrl = poster ?: "",
    year = year,
    mediaType = "movie"
)

fun TvShow.toMediaItem(): MediaItem = MediaItem(
    id = id,
    title = title ?: "",
    posterUrl = poster ?: "",
    year = year,
    mediaType = "tv"
)
