/*
 * Wraps calls to the remote media API so that every method returns a Kotlin Result, and a thrown
 * error becomes a failure value instead of propagating to the caller. The browse and search
 * methods hand back only the item list. The page methods return the whole paged response. Calls
 * for a string type of "tv" go to the TV endpoints, and every other value goes to the movie
 * endpoints.
 */
package com.eldalix.app.data.repository

import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.api.FszApiService
import com.eldalix.app.data.model.EpisodeResponse
import com.eldalix.app.data.model.FiltersResponse
import com.eldalix.app.data.model.Movie
import com.eldalix.app.data.model.PagedResponse
import com.eldalix.app.data.model.RateRequest
import com.eldalix.app.data.model.Review
import com.eldalix.app.data.model.ReviewResponse
import com.eldalix.app.data.model.TvShow

/**
 * The service defaults to the shared ApiClient instance, and another implementation can be passed
 * in for this repository to use.
 */
class MediaRepository(private val api: FszApiService = ApiClient.service) {

    // ── Latest / browse ─────────────────────────────────────────────────────

    suspend fun getLatestMovies(limit: Int = 20): Result<List<Movie>> = runCatching {
        // "Latest" is the newest sort capped at limit, and only the items are kept, so any paging
        // metadata is dropped.
        api.getMovies(sort = "newest", limit = limit).items
    }

    suspend fun getLatestTvShows(limit: Int = 20): Result<List<TvShow>> = runCatching {
        api.getTvShows(sort = "newest", limit = limit).items
    }

    /**
     * The full PagedResponse is returned so callers keep the paging data, and null genre, year or
     * language values are passed to the API unchanged.
     */
    suspend fun getMoviesPage(
        page: Int,
        limit: Int = 30,
        sort: String = "newest",
        genre: String? = null,
        year: String? = null,
        language: String? = null
    ): Result<PagedResponse<Movie>> = runCatching {
        api.getMovies(
            sort = sort,
            page = page,
            limit = limit,
            genre = genre,
            year = year,
            language = language
        )
    }

    suspend fun getTvShowsPage(
        page: Int,
        limit: Int = 30,
        sort: String = "newest",
        genre: String? = null,
        year: String? = null,
        language: String? = null
    ): Result<PagedResponse<TvShow>> = runCatching {
        api.getTvShows(
            sort = sort,
            page = page,
            limit = limit,
            genre = genre,
            year = year,
            language = language
        )
    }

    // ── Search ──────────────────────────────────────────────────────────────

    suspend fun searchMovies(query: String, limit: Int = 30): Result<List<Movie>> = runCatching {
        // No sort argument is passed here, so the ordering is whatever getMovies uses when sort is
        // omitted.
        api.getMovies(limit = limit, query = query).items
    }

    suspend fun searchTvShows(query: String, limit: Int = 30): Result<List<TvShow>> = runCatching {
        api.getTvShows(limit = limit, query = query).items
    }

    // ── Detail ───────────────────────────────────────────────────────────────

    suspend fun getMovie(id: String): Result<Movie> = runCatching { api.getMovie(id) }

    suspend fun getTvShow(id: String): Result<TvShow> = runCatching { api.getTvShow(id) }

    suspend fun getEpisodes(tvShowId: String): Result<List<EpisodeResponse>> = runCatching {
        api.getEpisodes(tvShowId)
    }

    // ── Filters ──────────────────────────────────────────────────────────────

    suspend fun getFilters(type: String): Result<FiltersResponse> = runCatching {
        // Only the exact string "tv" selects TV filters, so "TV", "" or any other value gets movie
        // filters.
        if (type == "tv") api.getTvShowFilters() else api.getMovieFilters()
    }

    // ── Reviews ──────────────────────────────────────────────────────────────

    suspend fun getReviews(id: String, type: String): Result<List<Review>> = runCatching {
        val resp = if (type == "tv") api.getTvShowReviews(id) else api.getMovieReviews(id)
        resp.reviews
    }

    suspend fun submitReview(
        id: String,
        type: String,
        token: String,
        rating: Int,
        comment: String
    ): Result<Boolean> = runCatching {
        val req = RateRequest(rating = rating, comment = comment)
        // The raw token is prefixed to form the header value, so "abc" becomes "Bearer abc". A
        // network error gives a failure Result, while a false success flag gives a successful
        // Result holding false.
        val resp = if (type == "tv") api.rateTvShow(id, "Bearer $token", req)
        else api.rateMovie(id, "Bearer $token", req)
        resp.success
    }
}
