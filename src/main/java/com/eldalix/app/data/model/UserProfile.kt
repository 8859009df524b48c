/*
 * Holds a user's account data as a serializable value; every field has a default, so input missing
 * fields still decodes.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * With no arguments it yields an empty-id profile named "Member", role "user", status "active", no
 * avatar, and default entitlements and subscription.
 */
@Serializable
data class UserProfile(
  val id: String = "",
  val name: String = "Member",
  val email: String = "",
  val mobile: String = "",
  val role: String = "user",
  val accountStatus: String = "active",
  val avatar: String? = null,
  val entitlements: Entitlements = Entitlements(),
  val subscription: SubscriptionInfo = SubscriptionInfo(),
)
