/*
 * Holds a single site-config JSON string in a Preferences DataStore, exposed as a flow and
 * replaced by save.
 */
package com.eldalix.app.data.siteconfig

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.siteConfigDataStore by preferencesDataStore(name = "fsz_site_config")
private val SITE_CONFIG_JSON_KEY = stringPreferencesKey("site_config_json")

class SiteConfigCache(private val context: Context) {

    // Emits null until save has stored a value, then the latest string after each change.
    val cachedJsonFlow: Flow<String?> = context.siteConfigDataStore.data
        .map { preferences -> preferences[SITE_CONFIG_JSON_KEY] }

    suspend fun save(json: String) {
        // Overwrites any earlier JSON under the same key.
        context.siteConfigDataStore.edit { preferences ->
            preferences[SITE_CONFIG_JSON_KEY] = json
        }
    }
}
