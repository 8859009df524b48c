/*
 * Loads one movie or TV show into a single state flow that the screen observes, then loads its
 * reviews, and keeps per-episode watched marks in step with that state. The id comes from the
 * saved state and must be present. The type defaults to movie. Construction starts load(), which
 * replaces the whole state; for shows it also builds seasons sorted by number with per-episode
 * link lists. Marking an episode patches the current state in place, while an accepted review
 * triggers a full reload.
 */
package com.eldalix.app.ui.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.model.DownloadLink
import com.eldalix.app.data.model.Episode
import com.eldalix.app.data.model.Movie
import com.eldalix.app.data.model.Season
import com.eldalix.app.data.repository.MediaRepository
import com.eldalix.app.data.repository.WatchedEpisodesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DetailViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    private val repository = MediaRepository()
    /**
     * checkNotNull throws IllegalStateException while the view model is being built if no "id"
     * argument was supplied.
     */
    private val itemId: String = checkNotNull(savedStateHandle["id"])
    /**
     * Any value other than "tv", not just "movie", takes the movie branch in load().
     */
    private val itemType: String = savedStateHandle["type"] ?: "movie"

    /**
     * Lazy, so the manager is created only on the first watched-episode read or write.
     */
    private val watchedManager: WatchedEpisodesManager by lazy { WatchedEpisodesManager(getApplication()) }

    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    /**
     * The mark is written first, then the full set is reread from the manager, so the state
     * mirrors what is stored. The recommended season is recomputed against the seasons already in
     * the state. For movies that list is empty, so the index is 0.
     */
    fun markEpisodeWatched(seasonNum: Int, episodeNum: Int, watched: Boolean) {
        watchedManager.markEpisodeWatched(itemId, seasonNum, episodeNum, watched)
        val newWatched = watchedManager.getWatchedEpisodes(itemId)
        _uiState.value = _uiState.value.copy(
            watchedEpisodes = newWatched,
            recommendedSeasonIndex = calculateRecommendedSeasonIndex(_uiState.value.seasons, newWatched)
        )
    }

    // Reports through onComplete whether the review was accepted
    fun submitReview(token: String, rating: Int, comment: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            val result = repository.submitReview(itemId, itemType, token, rating, comment)
            // A failed Result and a successful false are both reported as not accepted; the page is
            // reloaded only on acceptance, so the average and count follow the new rating too.
            if (result.getOrNull() == true) {
                load()
                onComplete(true)
            } else {
                onComplete(false)
            }
        }
    }

    /**
     * Uses copy, so reviews merge onto whatever state exists when they arrive. A failed fetch
     * leaves reviews untouched, at the fresh state's default after load().
     */
    private fun loadReviews() {
        viewModelScope.launch {
            repository.getReviews(itemId, itemType).onSuccess { reviewsList ->
                _uiState.value = _uiState.value.copy(reviews = reviewsList)
            }
        }
    }

    /**
     * With seasons 1 and 2, where all of season 1 is watched and season 2 episode 3 is not, the
     * result is 1. If everything is watched, the last index is returned. An empty list gives 0
     * through coerceAtLeast. A season with no episodes never matches, so it is skipped.
     */
    private fun calculateRecommendedSeasonIndex(seasons: List<Season>, watched: Set<String>): Int {
        val firstUnwatchedSeasonIndex = seasons.indexOfFirst { season ->
            season.episodes.any { ep ->
                !watched.contains(WatchedEpisodesManager.getEpisodeKey(season.seasonNumber, ep.number))
            }
        }
        return if (firstUnwatchedSeasonIndex >= 0) firstUnwatchedSeasonIndex else (seasons.size - 1).coerceAtLeast(0)
    }

    private fun load() {
        viewModelScope.launch {
            // Every emission here builds a fresh DetailUiState rather than copying, so reviews are
            // loaded only after the details below are set; loaded alongside, they were dropped
            // whenever they arrived first.
            _uiState.value = DetailUiState(isLoading = true)

            if (itemType == "tv") {
                val showResult = repository.getTvShow(itemId)
                // Both fetches finish one after the other before either result is checked. A
                // failed episode fetch falls back to no seasons rather than an error state.
                val episodesResult = repository.getEpisodes(itemId)

                // Catches exceptions from getOrThrow and from building the seasons. These become
                // an error state, with a fallback message when the exception has none.
                runCatching {
                    showResult.exceptionOrNull()?.let { error ->
                        _uiState.value = DetailUiState(
                            isLoading = false,
                            error = error.message
                        )
                        // runCatching is inline, so this leaves the whole coroutine; loadReviews()
                        // is therefore skipped when the show itself fails.
                        return@launch
                    }

                    val show = showResult.getOrThrow()
                    val episodes = episodesResult.getOrElse { emptyList() }
                    // groupBy and toSortedMap order seasons ascending. For example, episodes from
                    // seasons 2, 1, 2 give [season 1, season 2], each with its episodes sorted by
                    // number.
                    val uiSeasons = episodes
                        .groupBy { it.season }
                        .toSortedMap()
                        .map { (seasonNumber, seasonEpisodes) ->
                            Season(
                                seasonNumber = seasonNumber,
                                episodes = seasonEpisodes.sortedBy { it.episode }.map { episode ->
                                    val downloadLinks = mutableListOf<DownloadLink>()
                                    // Direct episode links come first.
                                    if (!episode.link1080.isNullOrBlank()) downloadLinks.add(DownloadLink("1080p", "1080p", episode.link1080))
                                    if (!episode.link720.isNullOrBlank()) downloadLinks.add(DownloadLink("720p", "720p", episode.link720))

                                    // Telegram links are appended after the direct links.
                                    if (!episode.tgMsgLink1080.isNullOrBlank()) downloadLinks.add(DownloadLink("1080p (TG)", "1080p", episode.tgMsgLink1080))
                                    if (!episode.tgMsgLink720.isNullOrBlank()) downloadLinks.add(DownloadLink("720p (TG)", "720p", episode.tgMsgLink720))

                                    // A blank watch link becomes null, and the title is built from
                                    // the episode number.
                                    Episode(
                                        number = episode.episode,
                                        title = "Episode ${episode.episode}",
                                        watchLink = episode.watchLink?.takeIf { it.isNotBlank() },
                                        downloadLinks = downloadLinks
                                    )
                                }
                            )
                        }

                    // Read after the seasons are built, so the recommendation sees both.
                    val watched = watchedManager.getWatchedEpisodes(itemId)

                    // For shows, the quality slot holds the trimmed status, or "Ongoing" when the
                    // status is missing or blank.
                    _uiState.value = DetailUiState(
                        isLoading = false,
                        id = show.id,
                        type = "tv",
                        title = show.title ?: "",
                        poster = show.poster ?: "",
                        year = show.year,
                        quality = show.status?.trim()?.takeIf { it.isNotBlank() } ?: "Ongoing",
                        genres = show.genres,
                        description = show.description ?: "",
                        downloadLinks = show.downloadLinks,
                        seasons = uiSeasons,
                        trailer = show.trailer ?: "",
                        imdbRating = show.imdbRating ?: "",
                        averageRating = show.averageRating ?: 0f,
                        totalRatings = show.totalRatings ?: 0,
                        tags = show.tags,
                        watchedEpisodes = watched,
                        recommendedSeasonIndex = calculateRecommendedSeasonIndex(uiSeasons, watched)
                    )
                }.onFailure { error ->
                    _uiState.value = DetailUiState(
                        isLoading = false,
                        error = error.message ?: "Couldn't load this TV show."
                    )
                }
            } else {
                // Movie state carries no seasons or watched set, so the recommended index keeps
                // its default.
                repository.getMovie(itemId)
                    .onSuccess { m: Movie ->
                        _uiState.value = DetailUiState(
                            isLoading = false,
                            id = m.id,
                            type = "movie",
                            title = m.title ?: "",
                            poster = m.poster ?: "",
                            year = m.year,
                            quality = m.quality ?: "",
                            genres = m.genres,
                            description = m.description ?: "",
                            downloadLinks = m.downloadLinks,
                            watchLink = m.watchLink ?: "",
                            trailer = m.trailer ?: "",
                            averageRating = m.averageRating ?: 0f,
                            totalRatings = m.totalRatings ?: 0,
                            tags = m.tags
                        )
                    }
                    .onFailure { e ->
                        _uiState.value = DetailUiState(isLoading = false, error = e.message)
                    }
            }
            // Also runs after the error states from runCatching and from the movie branch, since
            // only the show-failure path returns early.
            loadReviews()
        }
    }
}
