package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/** Chat message — API field names: senderRole, message */
@Serializable
data class ChatMessage(
    val senderRole: String = "user",
    val message: String = ""
)
