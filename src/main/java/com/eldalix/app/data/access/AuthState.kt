/*
 * Stored token with its fetched profile; user is null if the fetch failed.
 */
package com.eldalix.app.data.access

import com.eldalix.app.data.model.UserProfile

data class AuthState(
    val user: UserProfile? = null,
    val token: String? = null,
)
