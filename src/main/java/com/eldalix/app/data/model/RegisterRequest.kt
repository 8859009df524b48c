/*
 * Serializable sign-up payload of name, email and password; mobile defaults to empty.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val name: String,
    val email: String,
    val mobile: String = "",
    val password: String,
)
