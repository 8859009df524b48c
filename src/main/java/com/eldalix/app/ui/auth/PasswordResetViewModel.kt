/*
 * Runs a two-step password reset: requestOtp asks the repository to send a one-time code for an
 * email and moves to EnterOtp, then submitNewPassword sends the email, code and new password and
 * moves to Done. Each call first sets loading and clears the old error, then launches its request
 * in viewModelScope. On failure only loading and error change, so the user stays on the same step.
 * The email is not kept here, so the screen must pass the same one to both calls.
 */
package com.eldalix.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.auth.AuthRepository
import com.eldalix.app.data.auth.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PasswordResetViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AuthRepository(TokenStore(application))

    private val _uiState = MutableStateFlow(PasswordResetUiState())
    val uiState: StateFlow<PasswordResetUiState> = _uiState.asStateFlow()

    fun requestOtp(email: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            // Success builds a fresh state instead of copying, so loading and any earlier error
            // fall back to PasswordResetUiState's defaults while the server's message is shown.
            repository.forgotPassword(email)
                .onSuccess { message ->
                    _uiState.value = PasswordResetUiState(
                        step = ResetStep.EnterOtp,
                        message = message
                    )
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = e.message ?: "Something went wrong"
                    )
                }
        }
    }

    fun submitNewPassword(email: String, otp: String, newPassword: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, error = null)
            repository.resetPassword(email, otp, newPassword)
                .onSuccess {
                    // The OTP-step message is dropped here because the state is rebuilt from
                    // defaults.
                    _uiState.value = PasswordResetUiState(step = ResetStep.Done)
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = e.message ?: "Unable to reset password"
                    )
                }
        }
    }
}
