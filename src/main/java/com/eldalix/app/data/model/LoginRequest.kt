/*
 * Serializable login body with an email and a password; both fields have no defaults, so both are
 * required.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
