package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Download beacon: which title (type + id) was downloaded, and in which quality.
 */
@Serializable
data class DownloadCountRequest(
    val type: String,
    val id: String,
    val quality: String = ""
)
