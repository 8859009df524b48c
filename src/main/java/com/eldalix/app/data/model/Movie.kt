/*
 * Holds a movie as decoded from JSON, where the "_id" key fills id and every other field is
 * optional with a null or empty-list default, and maps movies and TV shows onto the shared
 * MediaItem shape.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so a payload without "_id" fails to decode.
 */
@Serializable
data class Movie(
    @SerialName("_id") val id: String,
    val title: String? = null,
    val poster: String? = null,
    val year: Int? = null,
    val quality: String? = null,
    val language: String? = null,
    val genres: List<String> = emptyList(),
    val description: String? = null,
    val slug: String? = null,
    val downloadLinks: List<DownloadLink> = emptyList(),
    val watchLink: String? = null,
    val trailer: String? = null,
    val averageRating: Float? = null,
    val totalRatings: Int? = null,
    val userRating: Int? = null,
    val tags: List<String> = emptyList()
)

/**
 * Null title or poster becomes an empty string, so MediaItem always gets non-null text; type
 * tags movie versus tv.
 */
fun Movie.toMediaItem(): MediaItem = MediaItem(
    id = id,
    title = title ?: "",
    poster = poster ?: "",
    year = year,
    type = "movie"
)

fun TvShow.toMediaItem(): MediaItem = MediaItem(
    id = id,
    title = title ?: "",
    poster = poster ?: "",
    year = year,
    type = "tv"
)
