/*
 * Serializable record of ad-free flags and an access reason; every field has a default, so
 * decoding tolerates missing keys.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Entitlements(
    val adFree: Boolean = false,
    val manualAdFree: Boolean = false,
    val accessReason: String = "",
)
