@file:JvmName("TokenStoreKt")

package com.eldalix.app.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate gives one DataStore per process for the "fsz_auth" file; a second store on
 * the same file would conflict.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "fsz_auth")

/**
 * The same key is used both to read and to write the token.
 */
internal val TOKEN_KEY = stringPreferencesKey("token")
