package com.eldalix.app.ui.auth

import androidx.compose.runtime.Composable
// PLACEHOLDER: replaced by the issue that asks for this screen.
@Composable
fun PasswordResetScreen(vm: PasswordResetViewModel, onBack: () -> Unit) {}
