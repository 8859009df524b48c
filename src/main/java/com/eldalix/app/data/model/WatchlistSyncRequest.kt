package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * The whole watchlist of both types; the server replaces its copy with it.
 */
@Serializable
data class WatchlistSyncRequest(
    val movieIds: List<String>,
    val tvIds: List<String>
)
