/*
 * Models a chat reply carrying messages and the user's unread count.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let fields missing from the JSON still decode.
 */
@Serializable
data class ChatResponse(
    val success: Boolean = true,
    val messages: List<ChatMessage> = emptyList(),
    val unreadForUser: Int = 0
)
