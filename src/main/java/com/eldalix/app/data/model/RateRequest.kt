/*
 * Serializable rating with an optional comment that defaults to an empty string.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RateRequest(
    val rating: Int,
    val comment: String = "",
)
