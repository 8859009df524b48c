package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * A user's rating (1-5) with an optional comment.
 */
@Serializable
data class Review(
    val userName: String = "",
    val rating: Int = 0,
    val comment: String = "",
    val createdAt: String = ""
)
