package com.eldalix.app.ui.home

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.PREFS_NAME
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.model.dedupKey
import com.eldalix.app.data.model.toMediaItem
import com.eldalix.app.data.repository.MediaRepository
import com.eldalix.app.ui.announcements.AnnouncementsUnread
import com.eldalix.app.widget.LatestReleasesWidgetProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MediaRepository()

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Reset to Loading on every call, so a retry replaces an earlier Error.
            _uiState.value = HomeUiState.Loading

            // Fetch movies and TV independently — one failure must not kill the other
            val moviesResult = repository.getLatestMovies()
            // Runs after the movie request returns; both requests are always attempted.
            val tvResult = repository.getLatestTvShows()
            if (tvResult.isFailure) {
                Log.e("HomeViewModel", "TV Shows failed: ${tvResult.exceptionOrNull()?.message}", tvResult.exceptionOrNull())
            }

            val movies = moviesResult.getOrNull()
            val tv = tvResult.getOrNull()

            // Only show error if BOTH failed
            if (movies == null && tv == null) {
                // Message prefers the movie failure's text, else a fixed fallback string.
                _uiState.value = HomeUiState.Error(
                    message = moviesResult.exceptionOrNull()?.message ?: "Unable to load content"
                )
                return@launch
            }

            val movieItems = movies.orEmpty().map { it.toMediaItem() }
            val tvItems = tv.orEmpty().map { it.toMediaItem() }

            // Interleave movies and TV shows into one combined list
            val interleaved = buildList {
                val mIter = movieItems.iterator()
                val tIter = tvItems.iterator()
                // Alternates one movie then one show until both run out. Example: 3 movies and 1
                // show give m1, t1, m2, m3.
                while (mIter.hasNext() || tIter.hasNext()) {
                    if (mIter.hasNext()) add(mIter.next())
                    if (tIter.hasNext()) add(tIter.next())
                }
            }

            // Featured item is the first movie, else the first show.
            _uiState.value = HomeUiState.Data(
                latestMovies = movieItems,
                latestTv = tvItems,
                latestAll = interleaved,
                featuredItem = movieItems.firstOrNull() ?: tvItems.firstOrNull()
            )

            // Cache the movie titles for the home-screen widget
            movies?.let { cacheForWidget(it.mapNotNull { m -> m.title }) }

            // Check for unread announcements
            checkUnreadAnnouncements()
        }
    }

    /**
     * Any failure is swallowed, leaving the unread count unchanged.
     */
    private suspend fun checkUnreadAnnouncements() {
        runCatching { ApiClient.service.getAnnouncements(1) }
            .onSuccess { response ->
                val latest = response.items.firstOrNull()?.dedupKey() ?: ""
                val lastSeen = getApplication<Application>()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString("last_seen_announcement", "") ?: ""
                // Unread is 1 only when the newest key is non-blank and differs from the stored
                // one.
                AnnouncementsUnread.set(if (latest.isNotBlank() && latest != lastSeen) 1 else 0)
            }
    }

    /**
     * Stored under home_cache as {"movies":[{"title":...}]}; errors are swallowed so the screen
     * state is unaffected.
     */
    private fun cacheForWidget(titles: List<String>) {
        runCatching {
            val app = getApplication<Application>()
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val json = JSONObject().apply {
                put("movies", JSONArray().apply {
                    titles.forEach { title -> put(JSONObject().apply { put("title", title) }) }
                })
            }
            prefs.edit().putString("home_cache", json.toString()).apply()
            // Ask widgets to refresh
            LatestReleasesWidgetProvider.updateAllWidgets(app)
        }
    }
}
