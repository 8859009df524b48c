/*
 * Request body for the forgot-password call, carrying only the account email.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
    val email: String
)
