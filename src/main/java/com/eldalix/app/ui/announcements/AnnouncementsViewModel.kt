package com.eldalix.app.ui.announcements

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.PREFS_NAME
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.model.Announcement
import com.eldalix.app.data.model.dedupKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each load result replaces the whole state, so a failed refresh also empties any items shown
 * before.
 */
data class AnnouncementsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val items: List<Announcement> = emptyList(),
)

class AnnouncementsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts out loading, so the first frame shows progress before init's refresh lands.
     */
    private val _uiState = MutableStateFlow(AnnouncementsUiState(isLoading = true))
    val uiState: StateFlow<AnnouncementsUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Items stay on screen during a refresh; only the loading and error fields change.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            runCatching { ApiClient.service.getAnnouncements() }
                .onSuccess { response ->
                    _uiState.value = AnnouncementsUiState(items = response.items)
                    // HomeViewModel compares the newest item's dedupKey with this key to decide
                    // whether the bell shows a badge, so the list counts as seen from here on.
                    response.items.firstOrNull()?.let { newest ->
                        getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit().putString("last_seen_announcement", newest.dedupKey()).apply()
                    }
                    // The unread count is cleared even when the list is empty and no key was
                    // saved.
                    AnnouncementsUnread.set(0)
                }
                .onFailure { e ->
                    _uiState.value = AnnouncementsUiState(error = e.message ?: "Unable to load announcements")
                }
        }
    }
}
