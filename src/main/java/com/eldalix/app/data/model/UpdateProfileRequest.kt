/*
 * Holds a required name, plus optional mobile and avatar, for kotlinx serialization.
 */
package com.eldalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val name: String,
    val mobile: String = "",
    val avatar: String? = null,
)
