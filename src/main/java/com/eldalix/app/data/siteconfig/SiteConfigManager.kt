package com.eldalix.app.data.siteconfig

import android.content.Context
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.api.FszApiService
import com.eldalix.app.data.model.SiteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Holds the site configuration: a cached copy is loaded first, then a fresh one is
 * fetched from the server. Failures are ignored and the current value is kept.
 */
object SiteConfigManager {

    private val api: FszApiService = ApiClient.service
    private lateinit var cache: SiteConfigCache

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later work still runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lenient decoding with coerced values lets an older or newer cached JSON still decode instead
     * of being dropped.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private val _config = MutableStateFlow<SiteConfig>(SiteConfig.EMPTY)
    val config: StateFlow<SiteConfig> = _config.asStateFlow()

    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    /**
     * Initialize — loads cached config, then fetches fresh from server.
     * Only the first call has an effect.
     */
    fun init(context: Context) {
        // Only the first call has an effect, because the cache being initialized marks that init
        // already ran; later contexts are ignored.
        if (::cache.isInitialized) return
        cache = SiteConfigCache(context.applicationContext)

        // The cached value is loaded before the network fetch so a stale cache can never overwrite
        // a fresh server config.
        scope.launch {
            loadCached()
            refreshFromServer()
        }
    }

    /**
     * Refresh config from server. Only a successful response with a config
     * replaces the current value, which is then written to the cache.
     */
    suspend fun refreshFromServer() {
        try {
            val response = api.getSiteConfig()
            if (!response.success) return
            val fresh = response.config ?: return

            _config.value = fresh
            // isReady turns true once any real config arrives, from cache or server, and is never
            // reset.
            _isReady.value = true

            // Cache for next launch.
            val jsonStr = json.encodeToString(SiteConfig.serializer(), fresh)
            cache.save(jsonStr)
        } catch (e: Throwable) {
            // Silently fail; the cached or default config is kept.
        }
    }

    private suspend fun loadCached() {
        // Only the first emission is read; with no cached JSON, the config stays at EMPTY and
        // isReady stays false.
        val raw = cache.cachedJsonFlow.first() ?: return
        val cached = try {
            json.decodeFromString(SiteConfig.serializer(), raw)
        } catch (e: Throwable) {
            // Unreadable cached JSON is treated the same as no cache.
            null
        } ?: return
        _config.value = cached
        _isReady.value = true
    }
}
