/*
 * State of the reset flow: current step, busy flag, info message and error.
 */
package com.eldalix.app.ui.auth

data class PasswordResetUiState(
    val step: ResetStep = ResetStep.RequestOtp,
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
