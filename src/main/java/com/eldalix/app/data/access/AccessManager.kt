/*
 * Keeps the account's ad-free flag and auth state as StateFlows, filled from the server profile
 * fetched with the stored token. init must run before refresh, because refresh reads the lateinit
 * tokenStore. init builds that store from the application context and launches one refresh on an
 * IO scope.
 */
package com.eldalix.app.data.access

import android.content.Context
import com.eldalix.app.data.api.ApiClient
import com.eldalix.app.data.api.FszApiService
import com.eldalix.app.data.auth.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Entitlements de cuenta: ad_free viene del servidor. Refresca el perfil
 * con el token guardado.
 */
object AccessManager {
    private val api: FszApiService = ApiClient.service
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var tokenStore: TokenStore

    private val _adFree = MutableStateFlow(false)
    val adFree: StateFlow<Boolean> = _adFree.asStateFlow()

    private val _authState = MutableStateFlow(AuthState())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    fun init(context: Context) {
        // A repeated init returns here, keeping the first store and skipping a second startup
        // refresh.
        if (::tokenStore.isInitialized) return
        tokenStore = TokenStore(context.applicationContext)
        scope.launch { refresh() }
    }

    suspend fun refresh() {
        val token = tokenStore.tokenFlow.first()
        if (token == null) {
            _adFree.value = false
            _authState.value = AuthState(user = null, token = null)
            return
        }
        // A thrown request or success=false gives a null user, so adFree becomes false while
        // authState still keeps the token.
        val resp = runCatching { api.me("Bearer $token") }.getOrNull()
        val user = resp?.user?.takeIf { resp.success }
        _adFree.value = user?.entitlements?.adFree == true
        _authState.value = AuthState(user = user, token = token)
    }

}
