/*
 * Heartbeat reply with an activeNow count; absent fields decode as false and 0.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val success: Boolean = false,
    val activeNow: Int = 0
)
