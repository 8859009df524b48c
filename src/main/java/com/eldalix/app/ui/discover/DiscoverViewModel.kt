/*
 * Defines a fixed catalogue of mood categories and exposes it to the Discover screen. The view
 * model seeds a MutableStateFlow with a default DiscoverUiState, whose categories default to
 * ALL_MOODS, and publishes only a read-only StateFlow view.
 */
package com.eldalix.app.ui.discover

import androidx.lifecycle.ViewModel
import com.eldalix.app.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Seven entries, kept in the same order in the state. Each pairs a mood id with one genre string,
 * two ARGB gradient colors and a drawable resource.
 */
val ALL_MOODS: List<MoodCategory> = listOf(
    MoodCategory(
        "feel_good", "\ud83d\ude0a", "Feel Good", "Uplifting movies to brighten your day", "comedy",
        0xFFFF6B6BL, 0xFFFF8E53L, R.drawable.feel_good
    ),
    MoodCategory(
        "thriller_night", "\ud83c\udf19", "Thriller Night", "Edge-of-your-seat suspense", "thriller",
        0xFF1A1A2EL, 0xFF16213EL, R.drawable.thriller_night
    ),
    MoodCategory(
        "horror", "\ud83d\udc7b", "Horror", "Scary movies for the brave", "horror",
        0xFF000000L, 0xFF434343L, R.drawable.horror
    ),
    MoodCategory(
        "family_time", "\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67\u200d\ud83d\udc66",
        "Family Time", "Fun for everyone, all ages", "animation",
        0xFF2193B0L, 0xFF6DD5FAL, R.drawable.family_time
    ),
    MoodCategory(
        "action_rush", "\u26a1", "Action Rush", "High-octane adrenaline", "action",
        0xFFE50914L, 0xFF8B0000L, R.drawable.action_rush
    ),
    MoodCategory(
        "romantic_evening", "\u2764\ufe0f", "Romantic", "Love stories for two", "romance",
        0xFFE91E8CL, 0xFF7B1FA2L, R.drawable.romantic
    ),
    MoodCategory(
        "mind_bending", "\ud83e\udde0", "Mind-Bending", "Movies that make you think", "sci-fi",
        0xFF4A00E0L, 0xFF8E2DE2L, R.drawable.mind_bending
    )
)

class DiscoverViewModel : ViewModel() {
    // The backing flow stays private, so only this class can replace the state; collectors read it
    // through uiState.
    private val _uiState = MutableStateFlow(DiscoverUiState())
    val uiState: StateFlow<DiscoverUiState> = _uiState.asStateFlow()
}
