/*
 * Serializable update details; any field missing from decoded input takes its default of zero or
 * an empty string.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val updateUrl: String = "",
    val releaseNotes: String = ""
)
