/*
 * Serializable subscription state; every field has a default, so input without some of its keys
 * still decodes.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionInfo(
    val status: String = "none",
    val plan: String = "free-member",
    val trialActive: Boolean = false,
    val promptUpgrade: Boolean = false
)
