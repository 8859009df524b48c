/*
 * Declares the Retrofit interface whose suspend methods each map one backend endpoint to a request
 * and a decoded model type, and ApiClient builds its implementation against the configured base
 * URL. Every path starts with "/", so it resolves against the host root of that base URL. Calls
 * that act for a logged-in user take the complete Authorization header value as a parameter,
 * because the client adds no auth itself. Response bodies go through the shared lenient Json
 * converter, so unknown fields are dropped.
 */
package com.eldalix.app.data.api

import com.eldalix.app.data.model.AnnouncementsResponse
import com.eldalix.app.data.model.AuthResponse
import com.eldalix.app.data.model.ChangePasswordRequest
import com.eldalix.app.data.model.ChatResponse
import com.eldalix.app.data.model.DownloadCountRequest
import com.eldalix.app.data.model.DownloadCountResponse
import com.eldalix.app.data.model.EpisodeResponse
import com.eldalix.app.data.model.FiltersResponse
import com.eldalix.app.data.model.ForgotPasswordRequest
import com.eldalix.app.data.model.ForgotPasswordResponse
import com.eldalix.app.data.model.HeartbeatRequest
import com.eldalix.app.data.model.HeartbeatResponse
import com.eldalix.app.data.model.LibraryResponse
import com.eldalix.app.data.model.LoginRequest
import com.eldalix.app.data.model.MobilePushSubscribeRequest
import com.eldalix.app.data.model.MobilePushSubscribeResponse
import com.eldalix.app.data.model.Movie
import com.eldalix.app.data.model.PagedResponse
import com.eldalix.app.data.model.RateRequest
import com.eldalix.app.data.model.RegisterRequest
import com.eldalix.app.data.model.ResetPasswordRequest
import com.eldalix.app.data.model.ResetPasswordResponse
import com.eldalix.app.data.model.ReviewResponse
import com.eldalix.app.data.model.SendChatMessageRequest
import com.eldalix.app.data.model.SiteConfigResponse
import com.eldalix.app.data.model.TvShow
import com.eldalix.app.data.model.UpdateInfo
import com.eldalix.app.data.model.UpdateProfileRequest
import com.eldalix.app.data.model.WatchlistSyncRequest
import com.eldalix.app.data.model.WatchlistSyncResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Each method must be called from a coroutine. It returns the decoded body on a 2xx response and
 * throws HttpException otherwise, which callers can pass to apiMessage for display text.
 */
interface FszApiService {

    // Auth
    @POST("/auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    /**
     * Register, login and me all answer with AuthResponse. apiMessage decodes error bodies into
     * the same shape, so its message field carries the server's failure text.
     */
    @POST("/auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    /**
     * bearerToken is sent exactly as given, so it must already include the scheme, for example
     * "Bearer abc123". A raw token alone would go out without the prefix.
     */
    @GET("/auth/me")
    suspend fun me(@Header("Authorization") bearerToken: String): AuthResponse

    // Movies
    // 20 per page by default; callers can pass a smaller limit.
    @GET("/movies")
    suspend fun getMovies(
        @Query("sort") sort: String = "newest",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("q") query: String? = null,
        @Query("genre") genre: String? = null,
        @Query("year") year: String? = null,
        @Query("language") language: String? = null,
    ): PagedResponse<Movie>

    /**
     * Retrofit URL-encodes id before it replaces {id}. An id such as "a/b" is sent as "a%2Fb" and
     * stays one path segment.
     */
    @GET("/movies/{id}")
    suspend fun getMovie(@Path("id") id: String): Movie

    /**
     * Needs no token or parameters. The TV show variant returns the same FiltersResponse type, so
     * one filter UI can serve both lists.
     */
    @GET("/filters/movies")
    suspend fun getMovieFilters(): FiltersResponse

    /**
     * Reading reviews is anonymous; only rating needs the Authorization header.
     */
    @GET("/movies/{id}/reviews")
    suspend fun getMovieReviews(@Path("id") id: String): ReviewResponse

    /**
     * The reply is a ReviewResponse, the same type getMovieReviews returns, so the caller can
     * refresh the shown reviews from it without a second request.
     */
    @POST("/movies/{id}/rate")
    suspend fun rateMovie(
        @Path("id") id: String,
        @Header("Authorization") bearerToken: String,
        @Body body: RateRequest,
    ): ReviewResponse

    // TV Shows
    @GET("/tvshows")
    suspend fun getTvShows(
        @Query("sort") sort: String = "newest",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("q") query: String? = null,
        @Query("genre") genre: String? = null,
        @Query("year") year: String? = null,
        @Query("language") language: String? = null,
    ): PagedResponse<TvShow>

    /**
     * Mirrors getMovie for TV shows, with the same path encoding of id.
     */
    @GET("/tvshows/{id}")
    suspend fun getTvShow(@Path("id") id: String): TvShow

    @GET("/filters/tvshows")
    suspend fun getTvShowFilters(): FiltersResponse

    @GET("/tvshows/{id}/reviews")
    suspend fun getTvShowReviews(@Path("id") id: String): ReviewResponse

    /**
     * Mirrors rateMovie; the token must carry the "Bearer " prefix here too.
     */
    @POST("/tvshows/{id}/rate")
    suspend fun rateTvShow(
        @Path("id") id: String,
        @Header("Authorization") bearerToken: String,
        @Body body: RateRequest,
    ): ReviewResponse

    /**
     * The endpoint returns a bare JSON array, which is decoded straight into a list. An empty
     * array yields an empty list.
     */
    @GET("/tvshows/{id}/episodes")
    suspend fun getEpisodes(@Path("id") id: String): List<EpisodeResponse>

    // Download count beacon, sent when a download is triggered.
    @POST("/download")
    suspend fun postDownloadCount(@Body body: DownloadCountRequest): DownloadCountResponse

    // Admin announcements.
    @GET("/api/announcements")
    suspend fun getAnnouncements(@Query("limit") limit: Int = 30): AnnouncementsResponse

    // Active-now heartbeat.
    @POST("/api/app/heartbeat")
    suspend fun postHeartbeat(@Body body: HeartbeatRequest): HeartbeatResponse

    // Watchlist sync: sends the full items array in one request.
    @POST("/me/watchlist/sync")
    suspend fun syncWatchlist(
        @Header("Authorization") bearerToken: String,
        @Body body: WatchlistSyncRequest,
    ): WatchlistSyncResponse

    // Profile / account settings.
    @PUT("/user/profile")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Body req: UpdateProfileRequest,
    ): AuthResponse

    /**
     * A rejected current password arrives as HttpException, and its text is read through the
     * AuthResponse shape like the other auth calls.
     */
    @PUT("/user/password")
    suspend fun changePassword(
        @Header("Authorization") token: String,
        @Body req: ChangePasswordRequest,
    ): AuthResponse

    // Public site configuration.
    @GET("/site-config")
    suspend fun getSiteConfig(): SiteConfigResponse

    // Password reset: request the reset email, then submit the new password.
    @POST("/auth/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): ForgotPasswordResponse

    /**
     * This is the second step after forgotPassword and sends no Authorization header, since the
     * user cannot log in yet.
     */
    @POST("/auth/reset-password")
    suspend fun resetPassword(@Body req: ResetPasswordRequest): ResetPasswordResponse

    // Subscription chat.
    @GET("/me/subscription-chat")
    suspend fun getChat(
        @Header("Authorization") bearerToken: String,
    ): ChatResponse

    /**
     * Uses the same path as getChat but with POST. The reply is a ChatResponse, so the caller can
     * show the updated conversation from it.
     */
    @POST("/me/subscription-chat")
    suspend fun sendChatMessage(
        @Header("Authorization") bearerToken: String,
        @Body body: SendChatMessageRequest,
    ): ChatResponse

    // User library.
    @GET("/me/library")
    suspend fun getLibrary(
        @Header("Authorization") bearerToken: String,
    ): LibraryResponse

    // Push device-token registration.
    @POST("/api/mobile-push/subscribe")
    suspend fun subscribeMobilePush(@Body body: MobilePushSubscribeRequest): MobilePushSubscribeResponse

    // Update check; the full URL is passed by the caller.
    @GET
    suspend fun getUpdateInfo(@Url url: String): UpdateInfo
}
