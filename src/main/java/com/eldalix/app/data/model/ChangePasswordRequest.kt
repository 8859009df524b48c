package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

/** Change password request */
@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
