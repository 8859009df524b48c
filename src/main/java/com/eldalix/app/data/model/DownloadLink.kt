package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * One download option: label is what the list shows, quality travels to the download gate.
 */
@Serializable
data class DownloadLink(
    val label: String = "",
    val quality: String = "",
    val url: String = ""
)
