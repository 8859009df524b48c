/*
 * Draws the download gate for one link: title, kind and quality, an ad box, a status line and two
 * buttons that drive DownloadGateViewModel. The screen has no rules of its own. It reads uiState
 * and shows the countdown, the sponsor prompt or the ready message, and the Download button stays
 * disabled until the view model sets isReady. The sponsor button calls startSponsorStep and the
 * Download button calls download.
 */
package com.eldalix.app.ui.download

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eldalix.app.ui.common.AdBox
import com.eldalix.app.ui.theme.LocalFszColors
import com.eldalix.app.util.DownloadOpener

@Composable
fun DownloadGateScreen(viewModel: DownloadGateViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val fsz = LocalFszColors.current
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        Text(state.title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        // isTv is true only when the route type is exactly "tv", so every other type is labelled
        // Movie.
        Text("${if (state.isTv) "TV show" else "Movie"} · ${state.quality}", color = fsz.muted)
        // This route has no in-app web page callback, so ad links open outside the app.
        AdBox(html = state.adHtml, onOpenUrl = { DownloadOpener.openExternalUrl(context, it) })
        // The countdown is checked first: with 3 s left and the sponsor step not started, the user
        // sees the countdown, and the sponsor prompt appears only at zero. The else branch matches
        // the view model's isReady rule, so the ready text and the enabled button agree.
        val status = when {
            state.secondsRemaining > 0 -> "Your download will be ready in ${state.secondsRemaining} s."
            state.needsSponsorStep && !state.sponsorStepStarted -> "Visit our sponsor to unlock your download."
            else -> "Your download is ready."
        }
        Text(status, color = MaterialTheme.colorScheme.onBackground)
        // isTelegram is fixed when the view model is created, from DownloadOpener's check of the
        // url.
        if (state.isTelegram) Text("This link opens in Telegram.", color = fsz.muted)
        // The sponsor button stays on screen after the step has started, and each press opens the
        // sponsor link again.
        if (state.needsSponsorStep) {
            OutlinedButton(onClick = viewModel::startSponsorStep, modifier = Modifier.fillMaxWidth()) { Text("Visit sponsor") }
        }
        // Method references hand the view model's functions straight to the buttons, so no new
        // lambda is built on each recomposition.
        Button(onClick = viewModel::download, enabled = state.isReady, modifier = Modifier.fillMaxWidth()) { Text("Download") }
    }
}
