/*
 * Reset-password reply: a success flag that defaults to false, plus an optional message.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(
    val success: Boolean = false,
    val message: String? = null
)
