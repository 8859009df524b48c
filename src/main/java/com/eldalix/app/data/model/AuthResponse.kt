/*
 * Decoded auth reply, where token, user and message stay null when absent and success defaults to
 * false.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val success: Boolean = false,
    val token: String? = null,
    val user: UserProfile? = null,
    val message: String? = null
)
