package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Active-now ping; platform defaults to "android".
 */
@Serializable
data class HeartbeatRequest(
    val deviceId: String,
    val platform: String = "android",
    val loggedIn: Boolean = false
)
