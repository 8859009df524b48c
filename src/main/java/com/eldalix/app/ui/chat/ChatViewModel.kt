/*
 * Keeps a single chat state for the screen. On creation it reads the stored token once, and
 * without one it marks the user logged out and fetches nothing. With a token it loads messages,
 * then polls on a fixed interval until the view model is cleared. Polls, manual refreshes and
 * sends each run in their own coroutine and copy their results into the same flow, so whichever
 * finishes last sets the messages and status text.
 */
package com.eldalix.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.chat.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Six seconds between polls, and the first poll comes six seconds after the initial load.
 */
private const val POLL_INTERVAL_MS = 6_000L

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = TokenStore(application)
    private val repository = ChatRepository(tokenStore)

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            // first() reads only the current token, so signing in later does not start polling in
            // this instance.
            val token = tokenStore.tokenFlow.first()
            val loggedIn = token != null
            _uiState.value = _uiState.value.copy(loggedIn = loggedIn)
            if (loggedIn) {
                refresh(userRequested = false)
                startPolling()
            }
        }
    }

    private fun startPolling() {
        // Cancelling any earlier loop keeps a second call from leaving two loops polling at once.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(POLL_INTERVAL_MS)
                refresh(userRequested = false)
            }
        }
    }

    fun refresh(userRequested: Boolean = true) {
        viewModelScope.launch {
            // The result is destructured into the message list and an unread count, e.g. unread 2
            // gives "2 new admin message(s)" and 0 gives the live-chat text; on failure the old
            // messages stay and only the status text changes.
            repository.fetchMessages()
                .onSuccess { (messages, unread) ->
                    _uiState.value = _uiState.value.copy(
                        messages = messages,
                        statusText = if (unread > 0) "$unread new admin message(s)" else "Live chat with EldaLix admin"
                    )
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        statusText = "Unable to load chat: ${e.message}"
                    )
                }
        }
    }

    fun sendMessage(text: String) {
        // Blank or whitespace-only text returns at once, with no request and no change to the
        // state.
        if (text.isBlank()) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSending = true)
            // On success the repository returns the whole updated list, which replaces the one
            // shown.
            repository.sendMessage(text)
                .onSuccess { messages ->
                    _uiState.value = _uiState.value.copy(
                        messages = messages,
                        isSending = false,
                        statusText = "Message sent. Admin replies will appear here."
                    )
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        isSending = false,
                        statusText = "Message failed: ${e.message}"
                    )
                }
        }
    }

    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
    }
}
