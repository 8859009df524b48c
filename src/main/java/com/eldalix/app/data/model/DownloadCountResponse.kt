/*
 * Reply to a download beacon; missing fields decode as false and 0.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DownloadCountResponse(
    val success: Boolean = false,
    val downloads: Int = 0
)
