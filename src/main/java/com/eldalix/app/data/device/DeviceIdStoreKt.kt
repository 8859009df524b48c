@file:JvmName("DeviceIdStoreKt")

package com.eldalix.app.data.device

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per process for file "fsz_device"; the delegate must stay top-level, since a
 * second instance on the same file fails.
 */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "fsz_device")
internal val DEVICE_ID_KEY = stringPreferencesKey("device_id")
