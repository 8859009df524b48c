/*
 * Forgot-password reply: success defaults to false, and the message may be absent.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordResponse(
    val success: Boolean = false,
    val message: String? = null
)
