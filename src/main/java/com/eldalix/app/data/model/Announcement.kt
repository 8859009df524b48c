/*
 * Announcement record for kotlinx serialization, where default values let fields that are absent
 * from the input still decode.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    @SerialName("_id") val id: String = "",
    val category: String = "update",
    val entityType: String = "update",
    val entityId: String = "",
    val title: String = "",
    val body: String = "",
    val url: String = "",
    val payloadHash: String = "",
    val createdAt: String = ""
)

/**
 * First non-blank of id, payloadHash, createdAt, then title plus body; if all are blank the key is
 * empty.
 */
fun Announcement.dedupKey(): String = listOf(id, payloadHash, createdAt, title + body).firstOrNull { it.isNotBlank() }.orEmpty()
