/*
 * Serializable push-subscription payload: only token must be supplied, and every other field has a
 * default.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MobilePushSubscribeRequest(
    val token: String,
    val platform: String = "android",
    val app: String = "eldalix",
    val deviceId: String = "",
    val loggedIn: Boolean = false
)
