/*
 * Decoded announcements reply, where absent fields fall back to false and an empty list.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementsResponse(
    val success: Boolean = false,
    val items: List<Announcement> = emptyList()
)
