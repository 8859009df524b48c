/*
 * Serializable payload carrying email, otp and password, all required, with no defaults.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val email: String,
    val otp: String,
    val password: String,
)
