/*
 * Watchlist sync reply holding only a success flag, which is false when absent.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchlistSyncResponse(
    val success: Boolean = false
)
