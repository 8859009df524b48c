package com.eldalix.app.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Wraps the token in the shared preference store, so every instance reads and writes the same
 * saved value.
 */
class TokenStore(private val context: Context) {
    // В DataStore храним текущий токен. Может быть null, если пользователь ещё не логинился.
    val tokenFlow: Flow<String?> = context.authDataStore.data.map { prefs -> prefs[TOKEN_KEY] }

    /**
     * Overwrites any earlier token in one atomic edit, and tokenFlow then emits the new value.
     */
    suspend fun saveToken(token: String) {
        context.authDataStore.edit { prefs ->
            prefs[TOKEN_KEY] = token
        }
    }

    /**
     * After removal tokenFlow emits null, and the repositories then fail with "Not logged in".
     */
    suspend fun clearToken() {
        context.authDataStore.edit { prefs ->
            prefs.remove(TOKEN_KEY)
        }
    }
}
