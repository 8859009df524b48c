/*
 * Serializable media record; year may be null, while all other fields are required.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaItem(
    val id: String,
    val title: String,
    val poster: String,
    val year: Int?,
    val type: String
)
