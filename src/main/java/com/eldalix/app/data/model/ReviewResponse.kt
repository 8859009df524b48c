/*
 * Serializable review reply; missing fields decode as false, null or an empty list.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResponse(
    val success: Boolean = false,
    val message: String? = null,
    val reviews: List<Review> = emptyList()
)
