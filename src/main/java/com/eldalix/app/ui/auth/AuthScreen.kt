package com.eldalix.app.ui.auth

/**
 * Private to its file, so only this file can use these values.
 */
private enum class ProfileSection { OVERVIEW, EDIT, CHANGE_PASSWORD }

// PLACEHOLDER: replaced by the issue that asks for this screen.
@androidx.compose.runtime.Composable
fun AuthScreen(vm: AuthViewModel, onPasswordReset: () -> Unit, onMyList: () -> Unit, onChat: () -> Unit) {}
