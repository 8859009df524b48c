/*
 * Snapshot of the chat screen; defaults assume a signed-in user whose conversation is still
 * loading.
 */
package com.eldalix.app.ui.chat

import com.eldalix.app.data.model.ChatMessage

data class ChatUiState(
    val loggedIn: Boolean = true,
    val messages: List<ChatMessage> = emptyList(),
    val statusText: String = "Loading conversation…",
    val isSending: Boolean = false
)
