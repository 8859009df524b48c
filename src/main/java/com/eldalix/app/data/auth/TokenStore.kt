/*
 * Keeps one auth token string in a Preferences DataStore and exposes it as a flow that emits null
 * while no token is stored. saveToken overwrites and clearToken removes the same key that
 * tokenFlow reads, so collectors see each change.
 */
package com.eldalix.app.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TokenStore(private val context: Context) {
    // В DataStore храним текущий токен. Может быть null, если пользователь ещё не логинился.
    val tokenFlow: Flow<String?> = context.authDataStore.data.map { prefs -> prefs[TOKEN_KEY] }

    suspend fun saveToken(token: String) {
        context.authDataStore.edit { prefs ->
            prefs[TOKEN_KEY] = token
        }
    }

    suspend fun clearToken() {
        context.authDataStore.edit { prefs ->
            prefs.remove(TOKEN_KEY)
        }
    }
}

/**
 * The delegate keeps a single DataStore per process for this file name, so every caller shares the
 * same instance.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "fsz_auth")

internal val TOKEN_KEY = stringPreferencesKey("token")
