package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Filter values derived from the catalog; years are numbers.
 */
@Serializable
data class FiltersResponse(
    val genres: List<String> = emptyList(),
    val years: List<Int> = emptyList(),
    val languages: List<String> = emptyList()
)
