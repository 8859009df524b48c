/*
 * Serializable reply with a success flag and a config that stays null when absent.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SiteConfigResponse(
    val success: Boolean = false,
    val config: SiteConfig? = null
)
