/*
 * Holds sign-in state for the auth screens and updates it from AuthRepository results. Creating
 * the ViewModel restores any saved session, and login, register, logout and profile updates each
 * replace the single AuthUiState flow. Separate submitting, error and success flows let the UI
 * show progress and messages alongside the current state. After a login or registration succeeds,
 * the watchlist and access data are refreshed.
 */
package com.eldalix.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldalix.app.data.access.AccessManager
import com.eldalix.app.data.auth.AuthRepository
import com.eldalix.app.data.auth.TokenStore
import com.eldalix.app.data.model.UpdateProfileRequest
import com.eldalix.app.data.watchlist.WatchlistManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AuthRepository(TokenStore(application))

    /**
     * Starts as CheckingSession so the UI can wait until restoreSession settles on LoggedIn or
     * LoggedOut.
     */
    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.CheckingSession)
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    init {
        restoreSession()
    }

    private fun restoreSession() {
        viewModelScope.launch {
            // A null result means no stored session. A failed Result is also mapped to LoggedOut
            // rather than surfaced as an error message.
            _uiState.value = when (val result = repository.currentUser()) {
                null -> AuthUiState.LoggedOut
                else -> result.fold(
                    onSuccess = { AuthUiState.LoggedIn(it) },
                    onFailure = { AuthUiState.LoggedOut }
                )
            }
        }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _isSubmitting.value = true
            _errorMessage.value = null
            repository.login(email, password)
                .onSuccess { user ->
                    _uiState.value = AuthUiState.LoggedIn(user)
                    // Each refresh runs as its own child of viewModelScope, so this coroutine
                    // moves on to clear isSubmitting without waiting for it.
                    viewModelScope.launch { WatchlistManager.refreshFromServer() }
                    viewModelScope.launch { AccessManager.refresh() }
                }
                .onFailure { _errorMessage.value = it.message ?: "Login failed" }
            // Placed after both branches so the submit flag clears on success and failure alike.
            _isSubmitting.value = false
        }
    }

    fun register(name: String, email: String, mobile: String, password: String) {
        viewModelScope.launch {
            _isSubmitting.value = true
            _errorMessage.value = null
            repository.register(name, email, mobile, password)
                .onSuccess { user ->
                    _uiState.value = AuthUiState.LoggedIn(user)
                    viewModelScope.launch { WatchlistManager.refreshFromServer() }
                    viewModelScope.launch { AccessManager.refresh() }
                }
                .onFailure { _errorMessage.value = it.message ?: "Registration failed" }
            _isSubmitting.value = false
        }
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
            // The state changes only after repository.logout completes, and access is refreshed
            // afterwards so it reflects the signed-out user.
            _uiState.value = AuthUiState.LoggedOut
            AccessManager.refresh()
        }
    }

    fun updateProfile(name: String, mobile: String, avatar: String?) {
        viewModelScope.launch {
            _isSubmitting.value = true
            _errorMessage.value = null
            // Both messages are cleared first so text from an earlier attempt does not sit next to
            // the new result.
            _successMessage.value = null
            repository.updateProfile(UpdateProfileRequest(name, mobile, avatar))
                .onSuccess { user ->
                    _uiState.value = AuthUiState.LoggedIn(user)
                    _successMessage.value = "Profile updated successfully!"
                }
                .onFailure { _errorMessage.value = it.message ?: "Profile update failed" }
            _isSubmitting.value = false
        }
    }

    /**
     * onSuccess is called only on success, after the success message is set; it is never called on
     * failure.
     */
    fun changePassword(currentPassword: String, newPassword: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isSubmitting.value = true
            _errorMessage.value = null
            _successMessage.value = null
            repository.changePassword(currentPassword, newPassword)
                .onSuccess {
                    _successMessage.value = "Password changed successfully!"
                    onSuccess()
                }
                .onFailure { _errorMessage.value = it.message ?: "Password change failed" }
            _isSubmitting.value = false
        }
    }

    /**
     * The message flows keep their last value until reset, so the UI calls this once it has shown
     * them.
     */
    fun clearMessages() {
        _errorMessage.value = null
        _successMessage.value = null
    }
}
