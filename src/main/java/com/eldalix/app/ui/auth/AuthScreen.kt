/*
 * Profile tab that renders the auth view model's session state: a spinner while the session is
 * checked, login or register forms when logged out, and profile sections when logged in. The
 * submitting, error and success flows from the view model feed every form. Submitting disables the
 * inputs and buttons and swaps button labels for a spinner. In the logged-in view, a saved section
 * value picks the overview, edit or change-password page, and moving between pages clears the view
 * model's messages. The theme choice bypasses the view model and writes straight to shared
 * preferences.
 */
package com.eldalix.app.ui.auth

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.eldalix.app.PREFS_NAME
import com.eldalix.app.PREF_THEME_MODE
import com.eldalix.app.data.model.UserProfile
import com.eldalix.app.ui.theme.LocalFszColors

/**
 * The logged-in page currently shown. Enum values can be saved by rememberSaveable, so the open
 * page survives rotation.
 */
private enum class ProfileSection { OVERVIEW, EDIT, CHANGE_PASSWORD }

/**
 * Every account action goes through vm, whose four state flows are collected here. The three
 * callbacks only navigate away.
 */
@Composable
fun AuthScreen(vm: AuthViewModel, onPasswordReset: () -> Unit, onMyList: () -> Unit, onChat: () -> Unit) {
    val state by vm.uiState.collectAsState()
    val submitting by vm.isSubmitting.collectAsState()
    val error by vm.errorMessage.collectAsState()
    val success by vm.successMessage.collectAsState()
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (val s = state) {
            // While the session is still being checked, no form is shown, only a centred spinner.
            AuthUiState.CheckingSession -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            AuthUiState.LoggedOut -> FormColumn {
                // Success is passed as null here, so only errors appear under the logged-out
                // forms.
                LoggedOutForms(vm, submitting, onPasswordReset)
                Messages(null, error)
            }
            is AuthUiState.LoggedIn -> LoggedInSections(vm, s.user, submitting, success, error, onMyList, onChat)
        }
    }
}

/**
 * Shared scrolling column for every form, so longer forms stay reachable on small screens. Every
 * child is spaced 10dp apart.
 */
@Composable
private fun FormColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
private fun LoggedOutForms(vm: AuthViewModel, submitting: Boolean, onPasswordReset: () -> Unit) {
    // All fields use rememberSaveable, so typed values survive rotation. Email and password are
    // the same state in both forms, so switching between login and register keeps them.
    var registering by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var mobile by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Fields are passed on as typed: empty or wrong input comes back as the server's message.
    if (registering) {
        Title("Create your account")
        Field("Name", name, !submitting) { name = it }
        Field("Email", email, !submitting, KeyboardType.Email) { email = it }
        Field("Mobile", mobile, !submitting, KeyboardType.Phone) { mobile = it }
        Field("Password", password, !submitting, KeyboardType.Password) { password = it }
        // Sends all four fields. Whether the result is an error or a logged-in state comes back
        // through the view model's flows.
        SubmitButton("Create account", submitting) { vm.register(name, email, mobile, password) }
    } else {
        Title("Welcome back")
        Field("Email", email, !submitting, KeyboardType.Email) { email = it }
        Field("Password", password, !submitting, KeyboardType.Password) { password = it }
        SubmitButton("Log in", submitting) { vm.login(email, password) }
        // Disabled while a login is in flight, so the reset screen cannot open mid-request.
        TextButton(onClick = onPasswordReset, enabled = !submitting) { Text("Forgot password?") }
    }
    // An error from one form would read as wrong for the other, so switching clears it.
    TextButton(onClick = { registering = !registering; vm.clearMessages() }, enabled = !submitting) {
        Text(if (registering) "Have an account? Log in" else "New here? Create an account")
    }
}

@Composable
private fun LoggedInSections(
    vm: AuthViewModel,
    user: UserProfile,
    submitting: Boolean,
    success: String?,
    error: String?,
    onMyList: () -> Unit,
    onChat: () -> Unit,
) {
    // Starts on the overview. It is saved, so rotation keeps the open page.
    var section by rememberSaveable { mutableStateOf(ProfileSection.OVERVIEW) }
    // User moves between sections clear old messages; the change-password success callback sets
    // the section directly, so its message still shows on the overview.
    val open = { s: ProfileSection -> vm.clearMessages(); section = s }
    // Enabled only away from the overview, so system Back returns there first. On the overview,
    // Back falls through to the next handler.
    BackHandler(enabled = section != ProfileSection.OVERVIEW) { open(ProfileSection.OVERVIEW) }
    FormColumn {
        when (section) {
            ProfileSection.OVERVIEW -> Overview(vm, user, onMyList, onChat, open)
            ProfileSection.EDIT -> {
                // These fields are seeded from the profile when the page is entered, with a null
                // avatar shown as empty. Leaving the page drops this state, so reopening starts
                // again from the current profile.
                var name by rememberSaveable { mutableStateOf(user.name) }
                var mobile by rememberSaveable { mutableStateOf(user.mobile) }
                var avatar by rememberSaveable { mutableStateOf(user.avatar.orEmpty()) }
                Title("Edit profile")
                Field("Name", name, !submitting) { name = it }
                Field("Mobile", mobile, !submitting, KeyboardType.Phone) { mobile = it }
                Field("Avatar URL", avatar, !submitting, KeyboardType.Uri) { avatar = it }
                // Unlike change password, no callback moves back to the overview after saving, so
                // the result shows on this page.
                SubmitButton("Save", submitting) { vm.updateProfile(name, mobile, avatar) }
                TextButton(onClick = { open(ProfileSection.OVERVIEW) }) { Text("Back") }
            }
            ProfileSection.CHANGE_PASSWORD -> {
                // Both fields start empty each time this page is entered, because leaving it drops
                // their saved state.
                var current by rememberSaveable { mutableStateOf("") }
                var newPassword by rememberSaveable { mutableStateOf("") }
                Title("Change password")
                Field("Current password", current, !submitting, KeyboardType.Password) { current = it }
                Field("New password", newPassword, !submitting, KeyboardType.Password) { newPassword = it }
                SubmitButton("Update password", submitting) {
                    vm.changePassword(current, newPassword, onSuccess = { section = ProfileSection.OVERVIEW })
                }
                TextButton(onClick = { open(ProfileSection.OVERVIEW) }) { Text("Back") }
            }
        }
        // Shown under whichever page is open. On the overview this is how a password-change
        // success stays visible.
        Messages(success, error)
    }
}

@Composable
private fun Overview(
    vm: AuthViewModel,
    user: UserProfile,
    onMyList: () -> Unit,
    onChat: () -> Unit,
    open: (ProfileSection) -> Unit,
) {
    val muted = LocalFszColors.current.muted
    Title(user.name)
    Text(user.email, color = muted)
    // The mobile line is left out entirely when it is blank, rather than shown as an empty row.
    if (user.mobile.isNotBlank()) Text(user.mobile, color = muted)
    Text("Plan: ${user.subscription.plan}", color = MaterialTheme.colorScheme.onBackground)
    Text("Status: ${user.subscription.status}", color = MaterialTheme.colorScheme.onBackground)
    // Ad-free status comes from the user's entitlements, not from the subscription plan or status
    // shown above.
    Text(if (user.entitlements.adFree) "Ad-free: Yes" else "Ad-free: No", color = MaterialTheme.colorScheme.onBackground)
    Entry("My List", onMyList)
    Entry("Chat with admin", onChat)
    Entry("Edit profile") { open(ProfileSection.EDIT) }
    Entry("Change password") { open(ProfileSection.CHANGE_PASSWORD) }
    ThemeChoice()
    // Messages are cleared too, so a later login does not show this session's last result.
    Entry("Log out") { vm.clearMessages(); vm.logout() }
}

@Composable
private fun ThemeChoice() {
    val context = LocalContext.current
    // remember keeps one preferences object across recompositions instead of looking it up again
    // each time.
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    // Read only on first composition, and a missing key shows as "system". Later writes to the key
    // from elsewhere are not read back into this chip row.
    var mode by remember { mutableStateOf(prefs.getString(PREF_THEME_MODE, null) ?: "system") }
    Text("Theme", color = MaterialTheme.colorScheme.onBackground)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pairs of stored value and chip label. The value is what goes into preferences.
        listOf("system" to "System", "dark" to "Dark", "light" to "Light").forEach { (value, label) ->
            FilterChip(
                selected = mode == value,
                onClick = {
                    mode = value
                    // MainActivity listens to this key and re-themes at once; no key means System.
                    prefs.edit().apply {
                        // Choosing System removes the key rather than storing "system". This
                        // matches the null fallback used when reading.
                        if (value == "system") remove(PREF_THEME_MODE) else putString(PREF_THEME_MODE, value)
                    }.apply()
                },
                label = { Text(label) },
            )
        }
    }
}

@Composable
private fun Title(text: String) {
    // Headline used for every form and page title.
    Text(text, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
}

@Composable
private fun Field(
    label: String,
    value: String,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // The keyboard type also decides masking: only KeyboardType.Password hides the text. All
    // fields are single-line and full width.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        visualTransformation = if (keyboard == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SubmitButton(label: String, submitting: Boolean, onClick: () -> Unit) {
    // Disabled while submitting, so another tap cannot send a second request. The spinner then
    // replaces the label.
    Button(onClick = onClick, enabled = !submitting, modifier = Modifier.fillMaxWidth()) {
        if (submitting) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(label)
    }
}

@Composable
private fun Entry(label: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the ripple follow the rounded
    // corners. Padding comes last, so the whole padded area is tappable.
    Text(
        label,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(LocalFszColors.current.panel)
            .clickable(onClick = onClick).padding(14.dp),
    )
}

@Composable
private fun Messages(success: String?, error: String?) {
    // Both messages can show at once. Success uses the gold accent, error the theme's error
    // colour.
    success?.let { Text(it, color = LocalFszColors.current.gold) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
