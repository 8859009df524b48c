/*
 * The three session states the auth screen switches on; only LoggedIn carries the user profile.
 */
package com.eldalix.app.ui.auth

import com.eldalix.app.data.model.UserProfile

sealed interface AuthUiState {
    data object CheckingSession : AuthUiState
    data object LoggedOut : AuthUiState
    data class LoggedIn(val user: UserProfile) : AuthUiState
}
