/*
 * Wraps one page of items of any type with its page, limit and total numbers.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PagedResponse<T>(
    val page: Int,
    val limit: Int,
    val total: Int,
    val items: List<T>
)
