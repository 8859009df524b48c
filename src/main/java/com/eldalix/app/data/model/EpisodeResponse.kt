package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * One episode as the API sends it; blank or null links are skipped when building the UI.
 */
@Serializable
data class EpisodeResponse(
    val season: Int = 1,
    val episode: Int = 1,
    val link1080: String? = null,
    val link720: String? = null,
    val tgMsgLink1080: String? = null,
    val tgMsgLink720: String? = null,
    val watchLink: String? = null
)
