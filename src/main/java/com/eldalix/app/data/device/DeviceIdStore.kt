/*
 * Supplies a stable identifier for this install: get reads a preferences DataStore and, when no
 * value is stored, generates a random UUID, persists it and returns it, so later calls return the
 * stored value.
 */
package com.eldalix.app.data.device

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first

class DeviceIdStore(private val context: Context) {

    suspend fun get(): String {
        val prefs = context.deviceDataStore.data.first()
        val existing = prefs[DEVICE_ID_KEY]
        if (existing != null) return existing

        val generated = UUID.randomUUID().toString()
        context.deviceDataStore.edit { it[DEVICE_ID_KEY] = generated }
        return generated
    }
}

/**
 * Both the read and the edit in get go through this store.
 */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "fsz_device")
internal val DEVICE_ID_KEY = stringPreferencesKey("device_id")
