/*
 * Three-step password reset screen driven by the view model's state. The step decides whether to
 * show the email form, the code and new-password form, or a closing note. The email, code and
 * password are held here, not in the view model, and are passed in with each call. Loading
 * disables the inputs and buttons and shows a spinner. Any error shows beneath whichever step is
 * open.
 */
package com.eldalix.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.eldalix.app.ui.theme.LocalFszColors

@Composable
fun PasswordResetScreen(vm: PasswordResetViewModel, onBack: () -> Unit) {
    val state by vm.uiState.collectAsState()
    // Kept here across steps: the code is checked together with the email it was sent to.
    var email by rememberSaveable { mutableStateOf("") }
    // Saved across rotation like the email, so a half-typed code and password are not lost.
    var otp by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val onText = MaterialTheme.colorScheme.onBackground
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Reset password", style = MaterialTheme.typography.headlineSmall, color = onText)
        when (state.step) {
            ResetStep.RequestOtp -> {
                Text("Enter your account email and we will send you a reset code.", color = LocalFszColors.current.muted)
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), enabled = !state.loading, label = { Text("Email") }, singleLine = true)
                // Sends the email exactly as typed. Moving on to the code step depends only on the
                // view model's state.
                Button(onClick = { vm.requestOtp(email) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) { Text("Send code") }
            }
            ResetStep.EnterOtp -> {
                // The info message is shown only on this step, in the muted colour above the code
                // field.
                state.message?.let { Text(it, color = LocalFszColors.current.muted) }
                OutlinedTextField(otp, { otp = it }, Modifier.fillMaxWidth(), enabled = !state.loading, label = { Text("Code") }, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), enabled = !state.loading,
                    label = { Text("New password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                // Passes the email kept from the first step together with the code and the new
                // password.
                Button(onClick = { vm.submitNewPassword(email, otp, password) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
                    Text("Set new password")
                }
            }
            // This step has no inputs; only the Back button below leaves it.
            ResetStep.Done -> Text("Your password has been changed. You can log in with the new one.", color = onText)
        }
        // Shown below the current step's fields rather than replacing them.
        if (state.loading) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Always enabled, even while a request is loading.
        TextButton(onClick = onBack) { Text("Back") }
    }
}
