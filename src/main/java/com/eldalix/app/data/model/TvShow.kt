/*
 * Holds one TV show record for kotlinx.serialization, where the JSON key "_id" fills id and every
 * other field may be absent, falling back to null or an empty list.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when "_id" is missing; missing genres, downloadLinks
 * or tags become empty lists rather than null.
 */
@Serializable
data class TvShow(
    @SerialName("_id") val id: String,
    val title: String? = null,
    val poster: String? = null,
    val year: Int? = null,
    val quality: String? = null,
    val language: String? = null,
    val genres: List<String> = emptyList(),
    val description: String? = null,
    val status: String? = null,
    val imdbRating: String? = null,
    val slug: String? = null,
    val downloadLinks: List<DownloadLink> = emptyList(),
    val seasons: Int? = null,
    val trailer: String? = null,
    val averageRating: Float? = null,
    val totalRatings: Int? = null,
    val userRating: Int? = null,
    val tags: List<String> = emptyList()
)
