package com.eldalix.app.ui.announcements

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.eldalix.app.data.model.Announcement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
// PLACEHOLDER: replaced by the issue that asks for this screen.
data class AnnouncementsUiState(val isLoading: Boolean = false, val error: String? = null, val items: List<Announcement> = emptyList())

class AnnouncementsViewModel(application: Application) : AndroidViewModel(application) {
    val uiState: StateFlow<AnnouncementsUiState> = MutableStateFlow(AnnouncementsUiState())
    fun refresh() {}
}
