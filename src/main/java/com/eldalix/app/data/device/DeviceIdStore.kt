package com.eldalix.app.data.device

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import java.util.UUID

class DeviceIdStore(private val context: Context) {

    /**
     * Returns the stored id, or creates and saves a random UUID on first call. Read and write are
     * separate steps, so concurrent first calls can each save a different id.
     */
    suspend fun get(): String {
        val prefs = context.deviceDataStore.data.first()
        val existing = prefs[DEVICE_ID_KEY]
        if (existing != null) return existing

        val generated = UUID.randomUUID().toString()
        context.deviceDataStore.edit { it[DEVICE_ID_KEY] = generated }
        return generated
    }
}
