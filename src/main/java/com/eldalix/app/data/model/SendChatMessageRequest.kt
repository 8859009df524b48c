/*
 * Serializable request body carrying one chat message text, with no default value.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendChatMessageRequest(
    val message: String
)
